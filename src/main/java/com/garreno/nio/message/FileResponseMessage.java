package com.garreno.nio.message;

/**
 * One chunk of a file sent to the client: a header, the file name, the chunk's byte count as text
 * and the chunk itself.
 */
public class FileResponseMessage {
	/**消息报文头*/
	private MsgHeader head;

	/**文件名*/
	private String  filename;

	/** 本块的有效字节数 */
	private String file_length;

	/** 文件内容 */
	private byte[] filecontent;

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

	public String getFile_length() {
		return file_length;
	}

	public void setFile_length(String file_length) {
		this.file_length = file_length;
	}

	public byte[] getFilecontent() {
		return filecontent;
	}

	public void setFilecontent(byte[] filecontent) {
		this.filecontent = filecontent;
	}
}
