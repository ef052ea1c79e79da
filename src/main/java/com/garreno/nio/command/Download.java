/*
 * Serves one chunk of a file per download request. The request gives a file name and the number of
 * bytes the client already holds. The file is resolved under the home directory, and names
 * resolving outside it raise FileNotFoundException. The reader skips the given offset, reads at
 * most LEN_FILEBODY bytes and sends them back. The header's msg_len carries the whole file size,
 * and the reserved code marks whether more data follows, so a later request with a larger offset
 * fetches the next chunk.
 */
package com.garreno.nio.command;

import com.garreno.nio.data.EDMNioMessage;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.message.DownloadFileRequestMessage;
import com.garreno.nio.message.FileRequestMessage;
import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class Download implements Command{

	public void execute(NioSession session, MsgHeader header)
			throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		DownloadFileRequestMessage fileReqMsg=parserFileRequest(tdmsession,header);
		String downloadFileName=fileReqMsg.getFilename();
		String homeDir=tdmsession.getServer().getIoHandler().getHomeDir();
		File nioFile=new File(homeDir+downloadFileName);
		// The same canonical-prefix check as for delete: "..", links and sibling directories
		// sharing the name's prefix are rejected.
		if(!isInsideDir(new File(homeDir), nioFile)){
			throw new FileNotFoundException(downloadFileName);
		}
		//随机读取文件
		final RandomAccessFile raf=new RandomAccessFile(nioFile, "r");
		// The stream reads through the RandomAccessFile's descriptor, and its close also closes
		// the file, so the finally block releases both.
		InputStream fis=new FileInputStream(raf.getFD()){
			@Override
			public void close() throws IOException {
				super.close();
				raf.close();
			}			
		};
		byte[] readbuf=new byte[Constant.LEN_FILEBODY];
		int readLen;
		try {
			//跳过已下载的文件
			fis.skip(Long.valueOf(fileReqMsg.getFileLength()));	
			//读文件; past the end of the file the chunk is empty
			readLen=Math.max(fis.read(readbuf), 0);
		} finally {
			fis.close();
		}
		//构造消息
		NioMessage msg=constructFileSendNioMessage(fileReqMsg, readbuf, readLen,nioFile.length());	
		msg.setSession(tdmsession);
		tdmsession.write(msg);
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private NioMessage constructFileSendNioMessage(FileRequestMessage fileReqMsg,byte[] readbuf,int used_length,long file_length){
		NioMessage msg=new EDMNioMessage();
		FileResponseMessage respMsg=new FileResponseMessage();
		MsgHeader header=new MsgHeader();
		// A short chunk marks the end. If exactly LEN_FILEBODY bytes remain, the chunk is full and
		// gets DOING; the next request then reads 0 bytes and gets END.
		if (used_length < Constant.LEN_FILEBODY){
			header.setReserved_code(String.valueOf(Constant.MSG_WRITE_END));
		}else{
			header.setReserved_code(String.valueOf(Constant.MSG_WRITE_DOING));
		}
		header.setVersion(fileReqMsg.getHead().getVersion().trim());
		// msg_len here is the total file size on disk, not the size of this message.
		header.setMsg_len(String.valueOf(file_length));
		header.setMsg_type(fileReqMsg.getHead().getMsg_type().trim());
		header.setUserid(fileReqMsg.getHead().getUserid().trim());
		respMsg.setHead(header);
		respMsg.setFilename(fileReqMsg.getFilename().trim());
		respMsg.setFile_length(String.valueOf(used_length));
		// readbuf is passed whole, and only its first used_length bytes come from the file;
		// file_length carries that count.
		respMsg.setFilecontent(readbuf);
		byte[] msgContent=ByteUtil.FileResponseMsgToByte(respMsg);
		msg.setStatus(Constant.MSG_WRITE_DOING);
		msg.setContent(msgContent);
		return msg;
	}
	
	private DownloadFileRequestMessage parserFileRequest(NioSessionImpl tdmsession,MsgHeader header) throws IOException{
		// As in the delete request, the header is already consumed, so only the remaining body
		// length is read, looping until it is complete or the stream ends.
		ByteBuffer buffer=ByteBuffer.allocate(Constant.LEN_FILEDOWNLOADREQUEST-Constant.LEN_MSG_HEAD);
		int readlen=0;//实际读取的字节数
		int length=0;//每次读取的字节数
		byte[] msgdata=new byte[Constant.LEN_FILEDOWNLOADREQUEST-Constant.LEN_MSG_HEAD];//最终获取的数据

		while(readlen<Constant.LEN_FILEDOWNLOADREQUEST-Constant.LEN_MSG_HEAD){
			length=tdmsession.read(buffer, msgdata.length-readlen);
			if(length==-1){
				throw new IOException("End_Stream");
			}
			buffer.flip();
			buffer.get(msgdata, readlen, length);
			buffer.clear();
			readlen+=length;
		}
		return ByteUtil.ByteToDownloadFileRequestMessage(msgdata,header);
	}

}
