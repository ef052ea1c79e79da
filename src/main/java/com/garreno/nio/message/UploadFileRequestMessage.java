package com.garreno.nio.message;

/**
 * 客户端上传文件请求信息类
 * 
 * One chunk of a file sent by the client, laid out as a file response: header, file name, the
 * chunk's byte count as text and the chunk itself.
 */
public class UploadFileRequestMessage extends FileResponseMessage {

}
