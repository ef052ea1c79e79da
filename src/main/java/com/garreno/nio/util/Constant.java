/*
 * Holds the byte widths of the fixed-layout message fields, the frame sizes ByteUtil builds from
 * them, and status and type codes. The fields are public static but not final. The derived sizes
 * are computed once when the class initialises, so reassigning a width later leaves the totals
 * unchanged.
 */
package com.garreno.nio.util;

public class Constant {
	//会话分配的缓冲区的大小
	public static int SESSION_BUFFER = 8440;
	//文件分块读写内存字节数
	public static int WRITEMSG_LEN = 1024;

	//消息头5个字段长度
	public static int LEN_VERSION = 8;
	public static int LEN_MSG_LENGTH = 16;
	public static int LEN_MSG_TYPE = 10;
	public static int LEN_USERID = 8;
	public static int LEN_RESERVED_CODE = 32;
	/**
	 * 8 + 16 + 10 + 8 + 32 = 74 bytes.
	 */
	public static int LEN_MSG_HEAD = LEN_VERSION + LEN_MSG_LENGTH + LEN_MSG_TYPE + LEN_USERID + LEN_RESERVED_CODE;

	public static int LEN_FILENAME = 256;
	public static int LEN_USEDFILELEN = 16;
	public static int LEN_FILEBODY = 80960;
	
	/**
	 * 74 + 256 = 330 bytes.
	 */
	public static int LEN_FILEREQUEST = LEN_MSG_HEAD+LEN_FILENAME;
	/**
	 * 74 + 256 + 16 + 80960 = 81306 bytes; the upload request below has the same size.
	 */
	public static int LEN_FILERESPONSE = LEN_MSG_HEAD+LEN_FILENAME+LEN_USEDFILELEN+LEN_FILEBODY;
	/**
	 * Same 330 bytes as a file request, with the delete flag in the filename slot.
	 */
	public static int LEN_DELETERESPONSE = LEN_MSG_HEAD+LEN_FILENAME;
	public static int LEN_FILEUPLOADREQUEST = LEN_MSG_HEAD+LEN_FILENAME+LEN_USEDFILELEN+LEN_FILEBODY;
	public static int LEN_FILEUPLOADRESPONSE = LEN_MSG_HEAD+LEN_FILENAME;
	/**
	 * 330 + 16 = 346 bytes: a file request plus the length text, with no body.
	 */
	public static int LEN_FILEDOWNLOADREQUEST = LEN_FILEREQUEST+LEN_USEDFILELEN;



	//状态
	public static int MSG_WRITE_DOING = 0;	//表示尚未读完
	public static int MSG_CLOSE_STATUS = 1;
	public static int MSG_WRITE_END = 2;	//表示写结束
	public static int MAX_WRITE_MSG = 5;	//最多等待时间
	//业务类型
	public static int MSG_DELETE_SUCCESS = 6;
	public static int MSG_DELETE_FAILURE = 7;
	
	public static int LEN_MSG = 16;
	/**
	 * 74 + 16 = 90 bytes.
	 */
	public static int LEN_MSGSENDREQUEST = LEN_MSG_HEAD+LEN_MSG;

}
