/*
 * Decoded file request: the message header plus the file name, which handlers trim before use.
 */
package com.garreno.nio.message;

public class FileRequestMessage {
	/**消息报文头*/
	private MsgHeader head;
	
	/**文件名*/
	private String  filename;

	public MsgHeader getHead() {
		return head;
	}

	public void setHead(MsgHeader head) {
		this.head = head;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
}
