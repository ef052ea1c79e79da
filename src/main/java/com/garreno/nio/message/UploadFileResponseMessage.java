/*
 * Reply to an upload, holding the message header and the name of the uploaded file.
 */
package com.garreno.nio.message;

public class UploadFileResponseMessage {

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
