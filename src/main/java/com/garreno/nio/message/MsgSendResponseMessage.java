/*
 * Reply to a text message, holding a header and the response body as a single string.
 */
package com.garreno.nio.message;

public class MsgSendResponseMessage {

	/**消息报文头*/
	private MsgHeader head;
	
	/** 消息报文正文 */
	private String msgContent;

	public MsgHeader getHead() {
		return head;
	}

	public void setHead(MsgHeader head) {
		this.head = head;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	
}
