package com.garreno.nio.message;

/**
 * One chunk of a file sent to the client: the header and file name of a file request, then the
 * chunk's byte count as text and the chunk itself.
 */
public class FileResponseMessage extends FileRequestMessage {

	/** 本块的有效字节数 */
	private String file_length;

	/** 文件内容 */
	private byte[] filecontent;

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
