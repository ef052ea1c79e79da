/*
 * Receives one chunk of an uploaded file per request and appends it to a file under the home
 * directory. Files go into a fixed upload folder with year, month and day subfolders taken from
 * the server's current date. A chunk shorter than LEN_FILEBODY is taken as the last one. On that
 * chunk, save records the file in the cwm_file table and the response returns the new row id in
 * place of the file name. Read and write failures are rethrown as NioServerRuntimeException.
 */
package com.garreno.nio.command;

import com.garreno.nio.data.EDMNioMessage;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.message.UploadFileRequestMessage;
import com.garreno.nio.message.UploadFileResponseMessage;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.server.NioServerRuntimeException;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.CommonTools;
import com.garreno.nio.util.Constant;
import com.garreno.nio.util.FileOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

public class Upload implements Command{

	public void execute(NioSession session, MsgHeader header)
			throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		UploadFileRequestMessage msg=parserFileRequest(tdmsession,header);
		String uploadFileName=msg.getFilename();
		// Either separator counts, so that only the last part of the name is kept on every system.
		uploadFileName=uploadFileName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		// Only the part after the last separator is kept, e.g. "a\b/c.txt" becomes "c.txt", so
		// client paths cannot choose the folder.
		if(uploadFileName.indexOf(File.separator)>=0){
			uploadFileName=uploadFileName.substring(uploadFileName.lastIndexOf(File.separator)+1);
		}
		String homeDir=tdmsession.getServer().getIoHandler().getHomeDir();
		// The date is read per chunk, and "yyyyMMdd" is cut at 4, 6 and 8 into year, month and day
		// folder names.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String timeSuffix = f.format(new Date());
		String foldPath = homeDir+File.separator+"上传文件"+File.separator+timeSuffix.substring(0,4)+File.separator+timeSuffix.substring(4,6)+File.separator+timeSuffix.substring(6,8);
		// The folders must exist before the file is opened, because "rw" mode creates the file but
		// not its parent directories.
		FileOperator.createFolds(foldPath+File.separator);
		String filePath = foldPath + File.separator + uploadFileName;
		// This is the same path relative to the home directory, which save stores in the table.
		String fileLocation = "上传文件"+File.separator+timeSuffix.substring(0,4)+File.separator+timeSuffix.substring(4,6)+File.separator+timeSuffix.substring(6,8)+ File.separator + uploadFileName;
		File nioFile=new File(filePath);
		// Starting at the current length makes each chunk append. A file of the same name already
		// in today's folder is extended, not replaced.
		long offset=0;
		if(nioFile.exists()){
			offset=nioFile.length();
		}
		// The file is closed also when writing fails.
		try (final RandomAccessFile raf=new RandomAccessFile(nioFile, "rw")) {
			//改变文件大小为offset
			raf.setLength(offset);
			//定位到文件尾部
			raf.seek(offset);
			// The stream writes through the RandomAccessFile's descriptor, and closing it closes
			// the file as well.
			OutputStream os=new FileOutputStream(raf.getFD()){
				@Override
				public void close() throws IOException {
					super.close();
					raf.close();
				}
			};
			// The whole content array of the request is written as this chunk.
			os.write(msg.getFilecontent());
			os.close();
		} catch (IOException e) {
			throw new NioServerRuntimeException("文件写入异常", e);
		}
		NioMessage responseMsg = constructUploadNioMessage(msg,"ok",filePath,fileLocation,tdmsession);
		responseMsg.setSession(tdmsession);
		tdmsession.write(responseMsg);
	}
	private NioMessage constructUploadNioMessage(UploadFileRequestMessage fileReqMsg,String status,String filePath,String fileLocation,NioSessionImpl session){
		NioMessage msg = new EDMNioMessage();
		UploadFileResponseMessage respMsg = new UploadFileResponseMessage();
		MsgHeader header = new MsgHeader();
		header.setReserved_code(status);
		header.setVersion(CommonTools.null2String(fileReqMsg.getHead().getVersion()));
		header.setMsg_len(CommonTools.null2String(fileReqMsg.getHead().getMsg_len()));
		header.setMsg_type(CommonTools.null2String(fileReqMsg.getHead().getMsg_type()));
		header.setUserid(CommonTools.null2String(fileReqMsg.getHead().getUserid()));
		respMsg.setHead(header);
		respMsg.setFilename(CommonTools.null2String(fileReqMsg.getFilename()));
		// The chunk size decides when the upload is finished. With LEN_FILEBODY of N, a 2N-byte
		// file arrives as two full chunks and is only saved when a shorter chunk (even an empty
		// one) follows.
		if(fileReqMsg.getFilecontent().length<Constant.LEN_FILEBODY){
			respMsg.setFilename(String.valueOf(save(fileReqMsg,filePath,fileLocation,session)));
		}
		byte[] msgContent = ByteUtil.UploadFileResponseMsgToByte(respMsg);
		msg.setStatus(Constant.MSG_WRITE_DOING);
		msg.setContent(msgContent);
		return msg;
	}
	private UploadFileRequestMessage parserFileRequest(NioSessionImpl tdmsession,MsgHeader header) {
		// The header is already consumed, so only the body is read, looping until it is complete;
		// -1 from the session means the stream ended early.
		ByteBuffer buffer=ByteBuffer.allocate(Constant.LEN_FILEUPLOADREQUEST-Constant.LEN_MSG_HEAD);
		int readlen=0;//实际读取的字节数
		int length=0;//每次读取的字节数
		byte[] msgdata=new byte[Constant.LEN_FILEUPLOADREQUEST-Constant.LEN_MSG_HEAD];//最终获取的数据
		try {
			while (readlen < Constant.LEN_FILEUPLOADREQUEST- Constant.LEN_MSG_HEAD) {
				length = tdmsession.read(buffer, msgdata.length - readlen);
				if (length == -1) {
					throw new IOException("End_Stream");
				}
				buffer.flip();
				buffer.get(msgdata, readlen, length);
				buffer.clear();
				readlen += length;
			}
			return ByteUtil.ByteToUploadFileRequestMsg(msgdata, header);
		} catch (IOException e) {
			System.out.println(tdmsession.getId() + "消息解析失败");
			throw new NioServerRuntimeException("消息解析失败", e);
		}
	}
	/**
	 * The next value of seq_cwm_file becomes the file id, and one row is inserted with edition and
	 * is_valid fixed at 1. The file size is read from disk after the last chunk has been written.
	 */
	public int save(UploadFileRequestMessage request,String filePath,String fileLocation,NioSessionImpl session){
		File uploadFile = new File(filePath);
		JdbcTemplate jdbcTemplate=session.getServer().getJdbcTemplate();
		StringBuffer sql = new StringBuffer();
		
		sql.append(" select seq_cwm_file.nextval from dual"); 
	    int dataId=jdbcTemplate.queryForInt(sql.toString());

		sql.setLength(0);
		sql.append(" insert into cwm_file");
		sql.append("(fileid, filename, filetype, filelocation, filesize, finalname, edition, is_valid)");
		sql.append(" values(?, ?, ?, ?, ?, ?, 1, 1)");
		// filename ends at the first dot and starts after the last '_' before it; a name without a
		// dot is all filename, with an empty type.
		int dot = (uploadFile.getName() + ".").indexOf(".");
		// values are bound as parameters because the file name comes from the client
		jdbcTemplate.update(sql.toString(), new Object[] {
				dataId,
				uploadFile.getName().substring(uploadFile.getName().lastIndexOf("_", dot)+1, dot),
				(uploadFile.getName() + ".").split("\\.", -1)[1],
				"\\" + fileLocation,
				String.valueOf(uploadFile.length()),
				uploadFile.getName() });
		return dataId;
	}
}
