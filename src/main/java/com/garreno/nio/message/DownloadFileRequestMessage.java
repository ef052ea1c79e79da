/*
 * File request that also carries the file size as a string, alongside the inherited header and
 * name.
 */
package com.garreno.nio.message;

/**
 * 客户端下载文件请求信息类
 * 
 */
public class DownloadFileRequestMessage extends FileRequestMessage{

	/** 文件大小 */
	private String fileLength;

	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

}
