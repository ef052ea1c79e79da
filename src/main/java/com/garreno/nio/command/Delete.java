/*
 * Handles a delete request whose header the caller has already read. The rest of the request body
 * is read from the session and the file name in it is resolved under the server's home directory.
 * The file is deleted only when its canonical path lies inside that directory and it exists. A
 * response then goes back with delete flag "1" if the deletion succeeded and "0" otherwise. Any
 * failure while checking, deleting or writing is rethrown as NioServerRuntimeException.
 */
package com.garreno.nio.command;

import com.garreno.nio.data.EDMNioMessage;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.message.DeleteResponseMessage;
import com.garreno.nio.message.FileRequestMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.server.NioServerRuntimeException;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Delete implements Command{

	public void execute(NioSession session, MsgHeader header)
			throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		FileRequestMessage fileReqMsg=parserFileRequest(tdmsession,header);
		String toDeleteFileName=fileReqMsg.getFilename();
		String homeDir=tdmsession.getServer().getIoHandler().getHomeDir();
		// No separator is added here, so the name must bring its own, e.g. home "/data" plus
		// "/a.txt" gives "/data/a.txt".
		File nioFile=new File(homeDir+toDeleteFileName);
		boolean flag = false;
		try{
			if(isInsideDir(new File(homeDir), nioFile) && nioFile.exists()){
				flag = nioFile.delete();
			}
			NioMessage msg= constructDeleteNioMessage(fileReqMsg,flag);
			tdmsession.write(msg);
		}catch(Exception e){
			e.printStackTrace();
			throw new NioServerRuntimeException("文件删除异常", e);
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. A separator is appended to the base
	 * so that "/data2/x" does not pass for base "/data". The base directory itself fails too,
	 * since "/data" does not start with "/data/".
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Both outcomes get the same reserved code and status; only the delete flag tells the client
	 * the result. The header fields are copied and trimmed from the request, including msg_len,
	 * which is not recomputed.
	 */
	private NioMessage constructDeleteNioMessage(FileRequestMessage fileReqMsg,boolean flag) {
		NioMessage msg=new EDMNioMessage();
		DeleteResponseMessage respMsg=new DeleteResponseMessage();
		MsgHeader header=new MsgHeader();
		if (flag){
			header.setReserved_code(String.valueOf(Constant.MSG_WRITE_END));
			msg.setStatus(Constant.MSG_WRITE_DOING);
			respMsg.setDeleteFlag("1");
		}else{
			header.setReserved_code(String.valueOf(Constant.MSG_WRITE_END));
			msg.setStatus(Constant.MSG_WRITE_DOING);
			respMsg.setDeleteFlag("0");
		}
		header.setVersion(fileReqMsg.getHead().getVersion().trim());
		header.setMsg_len(fileReqMsg.getHead().getMsg_len().trim());
		header.setMsg_type(fileReqMsg.getHead().getMsg_type().trim());
		header.setUserid(fileReqMsg.getHead().getUserid().trim());
		respMsg.setHead(header);
		byte[] msgContent=ByteUtil.DeleteResponseMsgToByte(respMsg);
		msg.setContent(msgContent);
		return msg;
	}
	
	private FileRequestMessage parserFileRequest(NioSessionImpl tdmsession,MsgHeader header) throws IOException{
		// The body size is the full request length minus the header that the caller already
		// consumed.
		ByteBuffer buffer=ByteBuffer.allocate(Constant.LEN_FILEREQUEST-Constant.LEN_MSG_HEAD);
		int readlen=0;//实际读取的字节数
		int length=0;//每次读取的字节数
		byte[] msgdata=new byte[Constant.LEN_FILEREQUEST-Constant.LEN_MSG_HEAD];//最终获取的数据

		while(readlen<Constant.LEN_FILEREQUEST-Constant.LEN_MSG_HEAD){
			// Each pass asks for at most the bytes still missing; a read of 0 adds nothing and the
			// loop simply retries.
			length=tdmsession.read(buffer, msgdata.length-readlen);
			if(length==-1){
				throw new IOException("End_Stream");
			}
			// The chunk is flipped, copied at offset readlen into msgdata, and the buffer is
			// cleared for the next pass.
			buffer.flip();
			buffer.get(msgdata, readlen, length);
			buffer.clear();
			readlen+=length;
		}
		return ByteUtil.ByteToFileRequestMsg(msgdata,header);
	}

}
