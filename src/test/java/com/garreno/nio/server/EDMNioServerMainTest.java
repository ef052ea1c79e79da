package com.garreno.nio.server;

import static com.garreno.nio.server.NioTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garreno.nio.message.DownloadFileRequestMessage;
import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.UploadFileRequestMessage;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the two services, through the program started from its shipped config.
 */
public class EDMNioServerMainTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static EDMNioServerFactory factory;
	private static File home;

	@BeforeClass
	public static void startProgram() throws Exception {
		factory = NioTestSupport.startProgram(folder.getRoot(), "3000");
		home = new File(folder.getRoot(), "home");
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		for (NioServer server : factory.getNioServers().values()) {
			server.stop();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static FileResponseMessage readFileResponse(Socket socket) throws IOException {
		return ByteUtil.ByteToFileResponseMsg(read(socket, Constant.LEN_FILERESPONSE));
	}

	@Test
	public void msgSendRepliesOkAndFeedbackCutToTheField() throws Exception {
		Socket socket = connect(commandPort);
		assertArrayEquals(new String[] {"ok", "feedbackhello"}, msgSend(socket, "hello"));
		assertArrayEquals(new String[] {"ok", "feedback01234567"}, msgSend(socket, "0123456789abcdef"));
		socket.close();
	}

	@Test
	public void fileServiceSendsChunksAndRefusesNamesOutsideHome() throws Exception {
		byte[] data = bytes(Constant.LEN_FILEBODY * 2 + 123);
		write(new File(home, "big.bin"), data);
		Socket socket = connect(filePort);
		socket.getOutputStream().write(fileRequest("file", "big.bin"));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (int chunk = 0; chunk < 3; chunk++) {
			FileResponseMessage resp = readFileResponse(socket);
			assertEquals(chunk == 2 ? "2" : "0", resp.getHead().getReserved_code());
			received.write(resp.getFilecontent());
		}
		assertArrayEquals(data, received.toByteArray());
		socket.close();

		write(new File(folder.getRoot(), "x"), data);
		socket = connect(filePort);
		socket.setSoTimeout(1000);
		socket.getOutputStream().write(fileRequest("file", "../x"));
		try {
			fail("sent " + socket.getInputStream().read());
		} catch (SocketTimeoutException expected) {
		}
		socket.close();
	}

	@Test
	public void uploadAppendsChunksAndRecordsTheFile() throws Exception {
		byte[] data = bytes(Constant.LEN_FILEBODY + 100);
		Socket socket = connect(commandPort);
		String[] replies = new String[2];
		for (int chunk = 0; chunk < 2; chunk++) {
			byte[] body = slice(data, chunk * Constant.LEN_FILEBODY, chunk == 0 ? Constant.LEN_FILEBODY : 100);
			UploadFileRequestMessage req = new UploadFileRequestMessage();
			req.setHead(header("upload", String.valueOf(data.length)));
			req.setFilename("a_report.txt");
			req.setFile_length(String.valueOf(body.length));
			req.setFilecontent(body);
			socket.getOutputStream().write(ByteUtil.UploadFileRequestMsgToByte(req));
			replies[chunk] = ByteUtil.ByteToUploadFileResponseMsg(read(socket, Constant.LEN_FILEUPLOADRESPONSE)).getFilename();
		}
		socket.close();
		assertEquals("a_report.txt", replies[0]);

		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertArrayEquals(data, Files.readAllBytes(new File(home, "上传文件/" + day + "/a_report.txt").toPath()));
		AbstractNioServer server = (AbstractNioServer) factory.getNioServers().get("commandServer");
		Map<String, Object> row = server.getJdbcTemplate().queryForMap(
				"select filename, filetype, filesize, finalname from cwm_file where fileid = ?", Integer.valueOf(replies[1]));
		assertEquals("report", row.get("filename"));
		assertEquals("txt", row.get("filetype"));
		assertEquals(String.valueOf(data.length), String.valueOf(row.get("filesize")));
		assertEquals("a_report.txt", row.get("finalname"));
	}

	@Test
	public void downloadSendsTheRestFromTheOffset() throws Exception {
		byte[] data = bytes(Constant.LEN_FILEBODY + 500);
		write(new File(home, "down.bin"), data);
		Socket socket = connect(commandPort);
		int offset = 100;
		for (String end : new String[] {"0", "2"}) {
			DownloadFileRequestMessage req = new DownloadFileRequestMessage();
			req.setHead(header("download", "0"));
			req.setFilename("down.bin");
			req.setFileLength(String.valueOf(offset));
			socket.getOutputStream().write(ByteUtil.DownloadFileRequestMessageToByte(req));
			FileResponseMessage resp = readFileResponse(socket);
			assertEquals(end, resp.getHead().getReserved_code());
			assertEquals(String.valueOf(data.length), resp.getHead().getMsg_len());
			int length = Math.min(Constant.LEN_FILEBODY, data.length - offset);
			assertArrayEquals(slice(data, offset, length), resp.getFilecontent());
			offset += length;
		}
		socket.close();
	}

	@Test
	public void deleteAnswersOneOnlyForAFileItRemovedUnderHome() throws Exception {
		File inside = new File(home, "old.txt");
		File outside = new File(folder.getRoot(), "keep.txt");
		write(inside, bytes(10));
		write(outside, bytes(10));
		Socket socket = connect(commandPort);
		for (String[] c : new String[][] {{"old.txt", "1"}, {"old.txt", "0"}, {"../keep.txt", "0"}}) {
			socket.getOutputStream().write(fileRequest("delete", c[0]));
			assertEquals(c[0], c[1], ByteUtil.ByteToDeleteResponseMsg(read(socket, Constant.LEN_DELETERESPONSE)).getDeleteFlag());
		}
		socket.close();
		assertTrue(!inside.exists() && outside.exists());
	}

	@Test
	public void unknownTypeIsIgnoredAndTheSessionGoesOn() throws Exception {
		Socket socket = connect(commandPort);
		socket.getOutputStream().write(Arrays.copyOf(fileRequest("nosuch", ""), Constant.LEN_MSG_HEAD));
		assertArrayEquals(new String[] {"ok", "feedbackhi"}, msgSend(socket, "hi"));
		socket.close();
	}

	@Test
	public void idleSessionIsClosed() throws Exception {
		Socket socket = connect(commandPort);
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	@Test
	public void requestIsLoggedUnderLogDir() throws Exception {
		Socket socket = connect(commandPort);
		msgSend(socket, "log");
		socket.close();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "Logs/" + day + "_" + day).toPath()));
		assertTrue(log, log.contains("curLen"));
	}
}
