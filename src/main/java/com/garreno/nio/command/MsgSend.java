/*
 * Handles a text message request. The fixed-size body after the already-read header is parsed, its
 * content is printed to standard output, and a response is written on the same session. The
 * response copies the request header fields, sets the reserved code to "ok", and puts "feedback"
 * in front of the received content. When parsing fails, the session id is printed and an
 * IOException becomes NioServerRuntimeException.
 */
package com.garreno.nio.command;

import com.garreno.nio.data.EDMNioMessage;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.message.MsgSendRequestMessage;
import com.garreno.nio.message.MsgSendResponseMessage;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.server.NioServerRuntimeException;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.CommonTools;
import com.garreno.nio.util.Constant;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MsgSend  implements Command{
	public void execute(NioSession session, MsgHeader header)
			throws IOException {
		NioSessionImpl tdmsession = (NioSessionImpl) session;
		MsgSendRequestMessage msg = parserMsgRequest(tdmsession,header);
		System.out.println(msg.getMsgContent());
		// The status string is written into the response header's reserved code, not into the
		// message status.
		NioMessage responseMsg = constructMsgSendNioMessage(msg,"ok");
		responseMsg.setSession(tdmsession);
		tdmsession.write(responseMsg);
	}
	private NioMessage constructMsgSendNioMessage(MsgSendRequestMessage reqMsg,String status){
		NioMessage msg = new EDMNioMessage();
		MsgSendResponseMessage respMsg = new MsgSendResponseMessage();
		MsgHeader header = new MsgHeader();
		header.setReserved_code(status);
		// null2String keeps null header fields from reaching the byte encoder, unlike the delete
		// and download responses, which trim the values directly.
		header.setVersion(CommonTools.null2String(reqMsg.getHead().getVersion()));
		header.setMsg_len(CommonTools.null2String(reqMsg.getHead().getMsg_len()));
		header.setMsg_type(CommonTools.null2String(reqMsg.getHead().getMsg_type()));
		header.setUserid(CommonTools.null2String(reqMsg.getHead().getUserid()));
		respMsg.setHead(header);
		// For example, content "hi" is answered with "feedbackhi".
		respMsg.setMsgContent("feedback" + CommonTools.null2String(reqMsg.getMsgContent()));
		byte[] msgContent = ByteUtil.MsgSendResponseMsgToByte(respMsg);
		msg.setStatus(Constant.MSG_WRITE_DOING);
		msg.setContent(msgContent);
		return msg;
	}
	private MsgSendRequestMessage parserMsgRequest(NioSessionImpl tdmsession,MsgHeader header) {
		// The body length is the full request size minus the header already read by the caller.
		ByteBuffer buffer=ByteBuffer.allocate(Constant.LEN_MSGSENDREQUEST-Constant.LEN_MSG_HEAD);
		int readlen=0;//实际读取的字节数
		int length=0;//每次读取的字节数
		byte[] msgdata=new byte[Constant.LEN_MSGSENDREQUEST-Constant.LEN_MSG_HEAD];//最终获取的数据
		try {
			while (readlen < Constant.LEN_MSGSENDREQUEST- Constant.LEN_MSG_HEAD) {
				// The loop reads until the body is complete; -1 means the peer closed early, and a
				// read of 0 just repeats the pass.
				length = tdmsession.read(buffer, msgdata.length - readlen);
				if (length == -1) {
					throw new IOException("End_Stream");
				}
				buffer.flip();
				buffer.get(msgdata, readlen, length);
				buffer.clear();
				readlen += length;
			}
			return ByteUtil.ByteToMsgSendRequestMsg(msgdata, header);
		} catch (IOException e) {
			System.out.println(tdmsession.getId() + "消息解析失败");
			throw new NioServerRuntimeException("消息解析失败", e);
		}
	}
}
