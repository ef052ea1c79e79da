/*
 * Round-trips messages through ByteUtil's fixed layouts. A file response and an upload request
 * with a body containing a zero byte come back with their text fields trimmed and the body at its
 * stated length. Body lengths outside the allowed range are refused. Header setters replace an
 * over-long value with "error".
 */
package com.garreno.nio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.message.UploadFileRequestMessage;

import org.junit.Test;

public class ByteUtilTest {

	private static MsgHeader header(String type) {
		MsgHeader head = new MsgHeader();
		head.setVersion("1");
		head.setMsg_len("3");
		head.setMsg_type(type);
		head.setUserid("u1");
		head.setReserved_code("2");
		return head;
	}

	private static <T extends FileResponseMessage> T fill(T msg, String length, byte[] body) {
		msg.setHead(header("UPLOAD"));
		msg.setFilename("a_report.txt");
		msg.setFile_length(length);
		msg.setFilecontent(body);
		return msg;
	}

	@Test
	public void fileResponseAndUploadRequestComeBackTrimmedWithTheirBodyWhole() {
		// The zero byte in the middle shows the body is cut by its stated length, not at the first
		// zero.
		byte[] body = {'a', 0, 'c'};
		FileResponseMessage resp = ByteUtil.ByteToFileResponseMsg(
				ByteUtil.FileResponseMsgToByte(fill(new FileResponseMessage(), "3", body)));
		byte[] upload = ByteUtil.UploadFileRequestMsgToByte(fill(new UploadFileRequestMessage(), "3", body));
		UploadFileRequestMessage req = ByteUtil.ByteToUploadFileRequestMsg(upload);
		for (FileResponseMessage msg : new FileResponseMessage[] {resp, req}) {
			assertEquals("UPLOAD", msg.getHead().getMsg_type());
			assertEquals("u1", msg.getHead().getUserid());
			assertEquals("2", msg.getHead().getReserved_code());
			assertEquals("a_report.txt", msg.getFilename());
			assertEquals("3", msg.getFile_length());
			assertArrayEquals(body, msg.getFilecontent());
		}
		// The encoded upload has the full fixed length even though the body is 3 bytes.
		assertEquals(Constant.LEN_FILEUPLOADREQUEST, upload.length);
	}

	@Test
	public void bodyLengthThatIsNegativeOrRunsPastTheMessageIsRefused() {
		// -1 and LEN_FILEBODY+1 lie just outside 0 to LEN_FILEBODY. The encoder writes the length
		// text as given, so only decoding is expected to throw IllegalArgumentException.
		for (String length : new String[] {"-1", String.valueOf(Constant.LEN_FILEBODY + 1)}) {
			byte[] msg = ByteUtil.FileResponseMsgToByte(fill(new FileResponseMessage(), length, new byte[0]));
			try {
				ByteUtil.ByteToFileResponseMsg(msg);
				throw new AssertionError("accepted " + length);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void overLongHeaderFieldBecomesError() {
		// Both values are longer than their header fields, so the setter stores "error" in place
		// of the value.
		MsgHeader head = header("TOOLONGTYPE");
		assertEquals("error", head.getMsg_type());
		head.setUserid("123456789");
		assertEquals("error", head.getUserid());
	}
}
