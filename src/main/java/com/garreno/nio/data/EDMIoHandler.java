/*
 * Serves file download requests: it reads one fixed-length request from the session's buffer,
 * resolves the requested name under homeDir, and streams the file back in LEN_FILEBODY-sized
 * response messages. Parsing runs on the calling thread. The file is read and queued on a new
 * ReadFileThread for each request, so messageReceived returns without waiting for the transfer.
 * That thread writes through the session's write queue and pauses while the queue is too long. A
 * parse failure or a file error closes the session.
 */
package com.garreno.nio.data;

import com.garreno.nio.message.FileRequestMessage;
import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;
import com.garreno.nio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client数据处理类
 * 
 */
public class EDMIoHandler implements IoHandler {

	/**
	 * Base directory for requested files; when null, resolveFile uses the process's current
	 * directory as the base.
	 */
	private String homeDir;

	@Override
	public void messageReceived(NioSession session) throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		// Null means the request could not be read or decoded, and the session has already been
		// closed.
		FileRequestMessage fileReqMsg = parserFileRequest(tdmsession);
		if (fileReqMsg == null)
			return;
		
		// Each request gets its own unpooled thread, so the caller is not held up by file I/O.
		new Thread(new ReadFileThread(fileReqMsg,tdmsession),"ReadFile").start();
	}
	
	/**
	 * 解析用户请求信息
	 * 
	 * @param tdmsession
	 * @return
	 */
	private FileRequestMessage parserFileRequest(NioSessionImpl tdmsession) {
		try {
			// The session's own buffer is used here, so it must already have been allocated.
			ByteBuffer buffer = tdmsession.getBuffer();
			byte[] msgdata = new byte[Constant.LEN_FILEREQUEST];
			int readlen = 0;
			int curLen;
			// Read until exactly LEN_FILEREQUEST bytes have arrived, none past them. A -1 from the
			// channel means the peer closed, and the request is dropped.
			while (readlen < Constant.LEN_FILEREQUEST) {
				curLen = tdmsession.read(buffer, Constant.LEN_FILEREQUEST - readlen);
				if (curLen == -1) {
					throw new IOException("End_Stream");
				}
				buffer.flip();
				buffer.get(msgdata, readlen, curLen);
				buffer.clear();
				readlen = readlen + curLen;
			}
			return ByteUtil.ByteToFileRequestMsg(msgdata);
		} catch (Exception e) {
			Log.printLog(tdmsession.getId() + "消息解析失败" + e.getMessage());
			tdmsession.close();
		}
		return null;
	}

	class ReadFileThread implements Runnable {

		private FileRequestMessage fileReqMsg;
		
		private NioSessionImpl tdmsession;

		public ReadFileThread(FileRequestMessage fileReqMsg,NioSessionImpl tdmsession){
			this.fileReqMsg = fileReqMsg;
			this.tdmsession = tdmsession;
		}
		@Override
		public void run() {
			try (FileInputStream fis = new FileInputStream(resolveFile(fileReqMsg.getFilename().trim()))) {
				byte[] readbuf = new byte[Constant.LEN_FILEBODY];
				// Reads go on until a chunk is shorter than LEN_FILEBODY, so a file whose size is a
				// multiple of it, an empty one too, ends with an empty chunk.
				int readLen = Constant.LEN_FILEBODY;
				while( readLen == Constant.LEN_FILEBODY ){
					// read returns -1 at end of file; clamping it to 0 sends a last chunk of
					// length 0 and ends the loop.
					readLen = Math.max(fis.read(readbuf), 0);
					// Back-pressure: waits in 10 ms steps while more than MAX_WRITE_MSG messages
					// are still queued. An interrupt is only printed and the wait goes on.
					while (tdmsession.getWriteQueue().size() > Constant.MAX_WRITE_MSG ){
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					NioMessage msg = constructFileSendNioMessage(fileReqMsg,readbuf,readLen);
					msg.setSession(tdmsession);
					tdmsession.write(msg);
				}
			} catch (IOException e){
				e.printStackTrace();
				// A file that can't be sent closes the session, so the client does not wait for it.
				tdmsession.close();
			}		
		}
		/**
		 * 构建文件发送信息
		 * 
		 * @param fileReqMsg
		 * @param readbuf
		 * @param used_length
		 * @return
		 */
		private NioMessage constructFileSendNioMessage(FileRequestMessage fileReqMsg , byte[] readbuf,int used_length){
			NioMessage msg = new EDMNioMessage();
			FileResponseMessage respMsg = new FileResponseMessage();
			MsgHeader header = new MsgHeader();
			// A chunk shorter than LEN_FILEBODY is the last one and is marked MSG_WRITE_END; a
			// full chunk is marked MSG_WRITE_DOING.
			if (used_length < Constant.LEN_FILEBODY){
				header.setReserved_code(String.valueOf(Constant.MSG_WRITE_END));
			}else{
				header.setReserved_code(String.valueOf(Constant.MSG_WRITE_DOING));
			}
			// The header fields are copied, trimmed, from the request; msg_len is echoed as
			// received, not recomputed for this chunk.
			header.setVersion(fileReqMsg.getHead().getVersion().trim());
			header.setMsg_len(fileReqMsg.getHead().getMsg_len().trim());
			header.setMsg_type(fileReqMsg.getHead().getMsg_type().trim());
			header.setUserid(fileReqMsg.getHead().getUserid().trim());
			
			respMsg.setHead(header);
			respMsg.setFilename(fileReqMsg.getFilename().trim());
			// file_length is the number of valid bytes in this chunk, not the file size; bytes of
			// readbuf past it still hold data from the previous read.
			respMsg.setFile_length(String.valueOf(used_length));
			respMsg.setFilecontent(readbuf);
			byte[] msgContent = ByteUtil.FileResponseMsgToByte(respMsg);
			// The queued message's status is MSG_WRITE_DOING even for the last chunk; the end
			// marker is only in the header's reserved_code.
			msg.setStatus(Constant.MSG_WRITE_DOING);
			msg.setContent(msgContent);
			
			return msg;
		}
	}
	
	/**
	 * 将请求的文件名解析为homeDir下的文件
	 * 
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	private File resolveFile(String filename) throws IOException {
		// A relative name is placed under the canonical home directory, and an absolute name is
		// used as given. Both are then made canonical, which resolves .. and symbolic links, and
		// the result must be the home directory itself or lie below it.
		File base = new File(homeDir == null ? "" : homeDir).getCanonicalFile();
		File file = new File(filename);
		if (!file.isAbsolute()) {
			file = new File(base, filename);
		}
		file = file.getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as /data/home2/a from matching the base
		// /data/home. Example: base /data/home with name ../etc/x resolves to /data/etc/x, which
		// fails the prefix test and throws.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.equals(base) && !file.getPath().startsWith(basePath)) {
			throw new IOException("File not in home directory: " + filename);
		}
		return file;
	}
	
	@Override
	public String getHomeDir() {
		return homeDir;
	}

	@Override
	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}
}
