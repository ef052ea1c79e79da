/*
 * Dispatches incoming requests. It reads one fixed-length message header from the session into a
 * fresh buffer, then hands the session and header to the Command the server has registered for the
 * header's msg_type, matched in upper case.
 */
package com.garreno.nio.data;

import com.garreno.nio.command.Command;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;
import com.garreno.nio.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EDMServerHandler implements IoHandler {

	private String homeDir;

	@Override
	public void messageReceived(NioSession session) throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		MsgHeader header = parserMsgHeader(tdmsession);
		if (header == null)
			return;

		Command command = null;
		try {
			// An exception during the lookup closes the session; command then stays null, so
			// nothing is executed.
			command = tdmsession.getServer().getCommandMap().get(header.getMsg_type().toUpperCase());
		} catch (Exception e) {
			tdmsession.close();
			e.printStackTrace();
		}
		// A msg_type with no registered command is ignored without a reply, and the session stays
		// open.
		if (command != null) {
			command.execute(tdmsession, header);
		}
	}

	/**
	 * 解析消息头数据
	 * 
	 * @param tdmsession
	 * @return
	 */
	private MsgHeader parserMsgHeader(NioSessionImpl tdmsession) {
		int readlen = 0;
		// The buffer holds one header, and each read is limited to what is left of it, so no
		// bytes past the header are taken.
		ByteBuffer buffer = ByteBuffer.allocate(Constant.LEN_MSG_HEAD);
		byte[] msgdata = new byte[Constant.LEN_MSG_HEAD];
		int curLen;
		try {
			while (readlen < Constant.LEN_MSG_HEAD) {
				curLen = tdmsession.read(buffer, Constant.LEN_MSG_HEAD - readlen);
				if (curLen == -1) { // 读到了输入流的尾部，往下无法再继续读取
					throw new IOException("End_Stream");
				}
				// Logs each partial read, so a header split across several packets shows up as
				// several lines.
				Log.printLog(tdmsession.getId() + ">>>>>curLen ==" + curLen);
				buffer.flip();
				buffer.get(msgdata, readlen, curLen);
				buffer.clear();
				readlen = readlen + curLen;
			}
			return ByteUtil.ByteToMsgHeader(msgdata);
		} catch (IOException e) {
			Log.printLog(tdmsession.getId() + "消息解析失败");
			tdmsession.close();
		}
		return null;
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
