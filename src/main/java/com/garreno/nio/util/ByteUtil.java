/*
 * Converts between protocol message objects and fixed-width byte layouts. Every full frame starts
 * with the 74-byte header, written by MsgHeaderToByte and read by ByteToMsgHeader. After it come
 * fields at offsets summed from Constant widths: filename (256), decimal length text (16), then
 * the body. On write, strings are padded with zero bytes; readString reads them back by stopping
 * at the first zero and trimming. Decoders that take a MsgHeader expect the array to begin right
 * after the header, which the caller has already parsed.
 */
package com.garreno.nio.util;

import com.garreno.nio.message.DeleteResponseMessage;
import com.garreno.nio.message.DownloadFileRequestMessage;
import com.garreno.nio.message.FileRequestMessage;
import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.message.MsgSendRequestMessage;
import com.garreno.nio.message.MsgSendResponseMessage;
import com.garreno.nio.message.UploadFileRequestMessage;
import com.garreno.nio.message.UploadFileResponseMessage;

import java.nio.ByteBuffer;

public class ByteUtil {

	/**
	 * msg holds no header: the content is its first LEN_MSG (16) bytes.
	 */
	public static MsgSendRequestMessage ByteToMsgSendRequestMsg(byte[] msg, MsgHeader head){
		MsgSendRequestMessage reqMsg = new MsgSendRequestMessage();
		String msgContent = readString(msg, 0, Constant.LEN_MSG);
		reqMsg.setHead(head);
		reqMsg.setMsgContent(msgContent);
		return reqMsg;
	}
	/**
	 * Produces 74 + 16 = 90 bytes, with the content at offset 74. Content longer than 16 encoded
	 * bytes is cut to that width.
	 */
	public static byte[] MsgSendResponseMsgToByte(MsgSendResponseMessage msg){
		byte[] fileRespData = new byte[Constant.LEN_MSGSENDREQUEST];
		MsgHeaderToByte(msg.getHead(), fileRespData);
		StringToByte(msg.getMsgContent(), fileRespData, Constant.LEN_MSG_HEAD, Constant.LEN_MSG);
		return fileRespData;
	}


	/**
	 * 330 bytes: the header plus the filename field, with no length or body.
	 */
	public static byte[] UploadFileResponseMsgToByte(UploadFileResponseMessage msg){
		byte[] fileRespData = new byte[Constant.LEN_FILEUPLOADRESPONSE];
		MsgHeaderToByte(msg.getHead(), fileRespData);
		StringToByte(msg.getFilename(), fileRespData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		return fileRespData;
	}

	/**
	 * Reverse of UploadFileResponseMsgToByte; the filename is read from offset 74.
	 */
	public static UploadFileResponseMessage ByteToUploadFileResponseMsg(byte[] msg){
		UploadFileResponseMessage respMsg = new UploadFileResponseMessage();

		MsgHeader head = ByteToMsgHeader(msg);
		String filename = readString(msg, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		respMsg.setHead(head);
		respMsg.setFilename(filename);
		return respMsg;
	}

	/**
	 * The buffer is LEN_FILEUPLOADREQUEST, 81306 bytes. The body starts at 74 +
	 * 256 + 16 = 346 and may be at most LEN_FILEBODY (80960) bytes, otherwise arraycopy throws.
	 * Bytes after the body stay zero.
	 */
	public static byte[] UploadFileRequestMsgToByte(UploadFileRequestMessage msg){
		byte[] fileReqData = new byte[Constant.LEN_FILEUPLOADREQUEST];
		MsgHeaderToByte(msg.getHead(), fileReqData);
		StringToByte(msg.getFilename(), fileReqData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		// The length is stored as decimal text. For example, "1024" fills four bytes and the other
		// twelve stay zero.
		StringToByte(msg.getFile_length(), fileReqData, Constant.LEN_MSG_HEAD+Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		byte[] filebody = msg.getFilecontent();
		System.arraycopy(filebody, 0, fileReqData, Constant.LEN_MSG_HEAD+Constant.LEN_FILENAME+Constant.LEN_USEDFILELEN, filebody.length);
		
		return fileReqData;
	}

	public static UploadFileRequestMessage ByteToUploadFileRequestMsg(byte[] msg){
		UploadFileRequestMessage reqMsg = new UploadFileRequestMessage();

		MsgHeader head = ByteToMsgHeader(msg);
		String filename = readString(msg, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		String filelength =  readString(msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		// Integer.valueOf throws NumberFormatException when the field is empty or not a decimal
		// integer. For an 81306-byte frame, the check allows at most 81306 - 346 = 80960.
		int useful_len = checkBodyLength(Integer.valueOf(filelength), msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN);
		// The body is sized to the declared length, not to the fixed body slot, so the trailing
		// zero padding is dropped.
		byte[] body = new byte[useful_len];
		System.arraycopy(msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN, body, 0, useful_len);
		
		reqMsg.setHead(head);
		reqMsg.setFilename(filename);
		reqMsg.setFile_length(filelength);
		reqMsg.setFilecontent(body);
		
		return reqMsg;
	}

	/**
	 * Same fields as the full-frame decoder, shifted back by 74: filename at 0, length at 256,
	 * body at 272.
	 */
	public static UploadFileRequestMessage ByteToUploadFileRequestMsg(byte[] msg, MsgHeader head){
		UploadFileRequestMessage reqMsg = new UploadFileRequestMessage();
		
		String filename = readString(msg, 0, Constant.LEN_FILENAME);
		String filelength =  readString(msg, Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		int useful_len = checkBodyLength(Integer.valueOf(filelength), msg, Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN);
		byte[] body = new byte[useful_len];
		System.arraycopy(msg, Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN, body, 0, useful_len);
		
		reqMsg.setHead(head);
		reqMsg.setFilename(filename);
		reqMsg.setFile_length(filelength);
		reqMsg.setFilecontent(body);
		
		return reqMsg;
	}

	/**
	 * Reads only the 272 bytes of filename and length text. The length stays unparsed text, and no
	 * body is expected.
	 */
	public static DownloadFileRequestMessage ByteToDownloadFileRequestMessage(byte[] msg, MsgHeader head){
		String filename = readString(msg, 0, Constant.LEN_FILENAME);
		String fileLength = readString(msg, Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		DownloadFileRequestMessage reqMsg = new DownloadFileRequestMessage();
		reqMsg.setFileLength(fileLength);
		reqMsg.setFilename(filename);
		reqMsg.setHead(head);
		return reqMsg;
	}
	
	/**
	 * 346 bytes: header, filename at 74, length text at 330.
	 */
	public static byte[] DownloadFileRequestMessageToByte(DownloadFileRequestMessage msg){
		byte[] fileReqData = new byte[Constant.LEN_FILEDOWNLOADREQUEST];
		MsgHeaderToByte(msg.getHead(), fileReqData);
		StringToByte(msg.getFilename(), fileReqData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		StringToByte(msg.getFileLength(), fileReqData, Constant.LEN_MSG_HEAD+Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		return fileReqData;
	}
	
	public static byte[] FileResponseMsgToByte(FileResponseMessage msg){
		byte[] fileRespData = new byte[Constant.LEN_FILERESPONSE];
		MsgHeaderToByte(msg.getHead(), fileRespData);
		StringToByte(msg.getFilename(), fileRespData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		StringToByte(msg.getFile_length(), fileRespData, Constant.LEN_MSG_HEAD+Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		byte[] filebody = msg.getFilecontent();
		// The body is copied at offset 346 with its actual length. Bytes after it stay zero up to
		// the 81306-byte frame size.
		System.arraycopy(filebody, 0, fileRespData, Constant.LEN_MSG_HEAD+Constant.LEN_FILENAME+Constant.LEN_USEDFILELEN, filebody.length);
		return fileRespData;
	}

	/**
	 * The delete flag uses the filename-width slot after the header, LEN_DELETERESPONSE (330 bytes)
	 * in total. ByteToDeleteResponseMsg reads it back from the same slot.
	 */
	public static byte[] DeleteResponseMsgToByte(DeleteResponseMessage respMsg){
		byte[] deleteRespData = new byte[Constant.LEN_DELETERESPONSE];
		MsgHeaderToByte(respMsg.getHead(), deleteRespData);
		StringToByte(respMsg.getDeleteFlag(), deleteRespData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		return deleteRespData;
	}

	public static byte[] DeleteRequestMsgToByte(FileRequestMessage reqMsg){
		byte[] deleteReqData = new byte[Constant.LEN_FILEREQUEST];
		MsgHeaderToByte(reqMsg.getHead(), deleteReqData);
		StringToByte(reqMsg.getFilename(), deleteReqData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		return deleteReqData;
	}

	/**
	 * The delete flag is plain text in the 256-byte slot at offset 74.
	 */
	public static DeleteResponseMessage ByteToDeleteResponseMsg(byte[] b){
		DeleteResponseMessage delResp = new DeleteResponseMessage();

		MsgHeader head = ByteToMsgHeader(b);
		String delFlag = readString(b, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);

		delResp.setHead(head);
		delResp.setDeleteFlag(delFlag);
		return delResp;
	}

	public static FileResponseMessage ByteToFileResponseMsg(byte[] msg){
		FileResponseMessage respMsg = new FileResponseMessage();

		MsgHeader head = ByteToMsgHeader(msg);
		String filename = readString(msg, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		String filelength =  readString(msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME, Constant.LEN_USEDFILELEN);
		// Same validation as for upload requests: the declared length must fit between offset 346
		// and the end of msg.
		int useful_len = checkBodyLength(Integer.valueOf(filelength), msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN);
		byte[] body = new byte[useful_len];
		System.arraycopy(msg, Constant.LEN_MSG_HEAD + Constant.LEN_FILENAME + Constant.LEN_USEDFILELEN, body, 0, useful_len);
		
		respMsg.setHead(head);
		respMsg.setFilename(filename);
		respMsg.setFile_length(filelength);
		respMsg.setFilecontent(body);
		return respMsg;
	}
	/**
	 * Writes at the buffer's current position and advances it. That is 346 bytes of header and
	 * fields plus the body's real length, not padded to 80960. A BufferOverflowException follows
	 * if the remaining space is short. The filename and length strings must fit their 256- and
	 * 16-byte fields.
	 */
	public static void FileResponseMsgToByteBuffer(FileResponseMessage msg, ByteBuffer buffer){
		MsgHeaderToByteBuffer(msg.getHead(), buffer);
		buffer.put(StringToByte(msg.getFilename(), Constant.LEN_FILENAME));
		buffer.put(StringToByte(msg.getFile_length(), Constant.LEN_USEDFILELEN));
		buffer.put(msg.getFilecontent());		
	}

	/**
	 * 330 bytes; the same layout as DeleteRequestMsgToByte.
	 */
	public static byte[] FileRequestMsgToByte(FileRequestMessage msg){
		byte[] fileReqData = new byte[Constant.LEN_FILEREQUEST];
		MsgHeaderToByte(msg.getHead(), fileReqData);
		StringToByte(msg.getFilename(), fileReqData, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		return fileReqData;
	}

	public static FileRequestMessage ByteToFileRequestMsg(byte[] msg){
		MsgHeader head = ByteToMsgHeader(msg);
		String filename = readString(msg, Constant.LEN_MSG_HEAD, Constant.LEN_FILENAME);
		FileRequestMessage reqMsg = new FileRequestMessage();
		reqMsg.setFilename(filename);
		reqMsg.setHead(head);
		return reqMsg;
	}

	/**
	 * msg holds no header: the filename is read from offset 0.
	 */
	public static FileRequestMessage ByteToFileRequestMsg(byte[] msg, MsgHeader head){

		String filename = readString(msg, 0, Constant.LEN_FILENAME);
		FileRequestMessage reqMsg = new FileRequestMessage();
		reqMsg.setFilename(filename);
		reqMsg.setHead(head);
		return reqMsg;
	}
	
	
	/**
	 * Fields start at offsets 0, 8, 24, 34 and 42. Each is returned as trimmed text, and msg_len
	 * is not parsed as a number.
	 */
	public static MsgHeader ByteToMsgHeader(byte[] msg){
		String version = readString(msg, 0, Constant.LEN_VERSION);
		String msg_len = readString(msg, Constant.LEN_VERSION, Constant.LEN_MSG_LENGTH);
		String msg_type = readString(msg, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH, Constant.LEN_MSG_TYPE);
		String user_id = readString(msg, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH + Constant.LEN_MSG_TYPE, Constant.LEN_USERID);
		String reserved_code = readString(msg, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH + Constant.LEN_MSG_TYPE + Constant.LEN_USERID, Constant.LEN_RESERVED_CODE);
		MsgHeader head = new MsgHeader();
		head.setVersion(version);
		head.setMsg_len(msg_len);
		head.setMsg_type(msg_type);
		head.setUserid(user_id);
		head.setReserved_code(reserved_code);
		return head;
	}

	/**
	 * Field order and widths must match ByteToMsgHeader, or frames written through a buffer decode
	 * into the wrong fields.
	 */
	private static void MsgHeaderToByteBuffer(MsgHeader msg, ByteBuffer buffer){
		buffer.put(StringToByte(msg.getVersion(), Constant.LEN_VERSION));
		buffer.put(StringToByte(msg.getMsg_len(), Constant.LEN_MSG_LENGTH));
		buffer.put(StringToByte(msg.getMsg_type(), Constant.LEN_MSG_TYPE));
		buffer.put(StringToByte(msg.getUserid(), Constant.LEN_USERID));
		buffer.put(StringToByte(msg.getReserved_code(), Constant.LEN_RESERVED_CODE));
	}

	private static void MsgHeaderToByte(MsgHeader msg, byte[] msgByte){
		StringToByte(msg.getVersion(), msgByte, 0, Constant.LEN_VERSION);
		StringToByte(msg.getMsg_len(), msgByte, Constant.LEN_VERSION, Constant.LEN_MSG_LENGTH);
		StringToByte(msg.getMsg_type(), msgByte, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH, Constant.LEN_MSG_TYPE);
		StringToByte(msg.getUserid(), msgByte, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH + Constant.LEN_MSG_TYPE, Constant.LEN_USERID);
		StringToByte(msg.getReserved_code(), msgByte, Constant.LEN_VERSION + Constant.LEN_MSG_LENGTH + Constant.LEN_MSG_TYPE + Constant.LEN_USERID, Constant.LEN_RESERVED_CODE);
	}
	
	/**
	 * Copies up to length bytes and stops after the first zero byte, which leaves the rest of temp
	 * zero. The bytes are decoded with the platform default charset, and trim removes the zero
	 * padding along with spaces. For example, the bytes 'a','b',0,0 give "ab". Without a zero, off
	 * + length must lie within in, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String readString(byte[] in, int off, int length) {
	        byte[] temp = new byte[length];
	        for(int i=0;i<length;i++){
	        	temp[i] = in[off + i];
	        	if(in[off + i] == 0) break;
	        }
	        return new String(temp).trim();
	    }

	/**
	 * Accepts lengths from 0 to msg.length - offset inclusive. For example, a 400-byte msg at
	 * offset 346 allows 0 to 54; 55 is rejected.
	 */
	private static int checkBodyLength(int length, byte[] msg, int offset) {
		if (length < 0 || offset > msg.length || length > msg.length - offset) {
			throw new IllegalArgumentException("Invalid file length: " + length);
		}
		return length;
	}

	/**
	 * Big-endian: 258 (0x00000102) writes 0, 0, 1, 2 at offset onward. The same array is returned,
	 * and offset + 4 must not exceed data.length.
	 */
	public static byte[] intToBytes(byte[] data,int offset,int value) {
		data[offset++] = (byte) (value >>> 24);
		data[offset++] = (byte) (value >>> 16);
		data[offset++] = (byte) (value >>> 8);
		data[offset++] = (byte) (value >>> 0);

		return data;
	}

	/**
	 * The result is zero-padded to length. An encoded string longer than length makes arraycopy
	 * throw IndexOutOfBoundsException.
	 */
	public static byte[] StringToByte(String str, int length){
		byte[] buf = str.getBytes();
		byte[] result = new byte[length];
		System.arraycopy(buf, 0, result, 0, buf.length);
		return result;
	}

	/**
	 * Writes into data at offset. At most length bytes are copied, so an encoded string longer
	 * than the field is cut off at its width. The returned array is a separate zeroed array.
	 */
	public static byte[] StringToByte(String str, byte[] data, int offset, int length){
		byte[] buf = str.getBytes();
		byte[] result = new byte[length];
		System.arraycopy(buf, 0, data, offset, Math.min(buf.length, length));
		return result;
	}

}
