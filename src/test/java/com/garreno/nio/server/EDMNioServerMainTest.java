/*
 * Drives the running program over loopback sockets. The class rule folder holds home, logs and the
 * database; the program starts once before all tests and its servers are stopped after them. Each
 * test builds requests in ByteUtil's layouts through NioTestSupport and the helpers here, reads
 * fixed-length replies, and checks the replies, the files under home and the rows in cwm_file. All
 * tests share one program and one home, so each uses file names of its own.
 */
package com.garreno.nio.server;

import static com.garreno.nio.server.NioTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garreno.nio.message.DownloadFileRequestMessage;
import com.garreno.nio.message.FileResponseMessage;
import com.garreno.nio.message.UploadFileRequestMessage;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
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

	/**
	 * As a class rule, the folder exists before the BeforeClass method runs and is removed only
	 * after the AfterClass method.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static EDMNioServerFactory factory;
	/**
	 * The folder NioTestSupport passes as nio.home and creates, so the files written here are the
	 * ones the services read, delete and upload into.
	 */
	private static File home;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The soTimeout value is the idle limit the idle test relies on: the server must close
		// before the client's 10000 ms read timeout runs out.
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

	/**
	 * Reads exactly LEN_FILERESPONSE bytes, since every file response has that size whatever its
	 * chunk's real length.
	 */
	private static FileResponseMessage readFileResponse(Socket socket) throws IOException {
		return ByteUtil.ByteToFileResponseMsg(read(socket, Constant.LEN_FILERESPONSE));
	}

	/** A socket whose small receive buffer keeps the server writing while it reads. */
	private static Socket connectWithSmallBuffer(int port) throws IOException {
		// Set before connect so the small buffer applies from the start of the connection.
		Socket socket = new Socket();
		socket.setReceiveBufferSize(8192);
		socket.connect(new InetSocketAddress("127.0.0.1", port));
		socket.setSoTimeout(10000);
		return socket;
	}

	/**
	 * Asks the file service for name and reads the chunks up to the last, waiting pause ms after
	 * each. Gives their reserved codes.
	 */
	private static String fetch(Socket socket, String name, ByteArrayOutputStream received, long pause) throws Exception {
		socket.getOutputStream().write(fileRequest("file", name));
		String codes = "";
		// The last chunk carries code "2". For 2*LEN_FILEBODY+123 bytes the chunks are
		// LEN_FILEBODY, LEN_FILEBODY and 123, giving "002". For 2*LEN_FILEBODY an empty third
		// chunk also gives "002". For 0 bytes it is just "2". If "2" never comes, the read times
		// out and throws.
		while (!codes.endsWith("2")) {
			FileResponseMessage resp = readFileResponse(socket);
			codes += resp.getHead().getReserved_code();
			// The body comes back cut to the chunk's stated length, so received holds exactly the
			// file's bytes.
			received.write(resp.getFilecontent());
			// A pause lets the small receive buffer fill, so the server has to wait before writing
			// more.
			Thread.sleep(pause);
		}
		socket.close();
		return codes;
	}

	private static byte[] uploadRequest(String name, byte[] body) {
		UploadFileRequestMessage req = new UploadFileRequestMessage();
		req.setHead(header("upload", "0"));
		req.setFilename(name);
		req.setFile_length(String.valueOf(body.length));
		req.setFilecontent(body);
		return ByteUtil.UploadFileRequestMsgToByte(req);
	}

	/**
	 * For a full chunk this field holds the file name. For the short chunk that ends an upload it
	 * holds the new cwm_file id, as the upload test reads it.
	 */
	private static String uploadReply(Socket socket) throws IOException {
		return ByteUtil.ByteToUploadFileResponseMsg(read(socket, Constant.LEN_FILEUPLOADRESPONSE)).getFilename();
	}

	private static byte[] downloadRequest(String name, int offset) {
		DownloadFileRequestMessage req = new DownloadFileRequestMessage();
		req.setHead(header("download", "0"));
		req.setFilename(name);
		// The offset to start from travels as decimal text in the length field.
		req.setFileLength(String.valueOf(offset));
		return ByteUtil.DownloadFileRequestMessageToByte(req);
	}

	@Test
	public void msgSendRepliesOkAndFeedbackCutToTheField() throws Exception {
		Socket socket = connect(commandPort);
		assertArrayEquals(new String[] {"ok", "feedbackhello"}, msgSend(socket, "hello"));
		// The reply text is "feedback" plus the request text, cut to the field: 16 characters in
		// gives "feedback01234567".
		assertArrayEquals(new String[] {"ok", "feedback01234567"}, msgSend(socket, "0123456789abcdef"));
		socket.close();
	}

	@Test
	public void fileServiceSendsChunksAndRefusesNamesOutsideHome() throws Exception {
		// a size that is a multiple of the chunk, 0 too, ends with an empty chunk
		for (int length : new int[] {Constant.LEN_FILEBODY * 2 + 123, Constant.LEN_FILEBODY * 2, 0}) {
			byte[] data = bytes(length);
			write(new File(home, "big.bin"), data);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// Each fetch uses a new connection, because fetch closes the socket it is given.
			assertEquals(length == 0 ? "2" : "002", fetch(connect(filePort), "big.bin", received, 0));
			assertArrayEquals(data, received.toByteArray());
		}

		// x sits beside home, so "../x" names a real file outside it. The server must close the
		// connection rather than send that file.
		write(new File(folder.getRoot(), "x"), bytes(10));
		Socket socket = connect(filePort);
		// closed at once, well before soTimeout
		socket.setSoTimeout(1000);
		socket.getOutputStream().write(fileRequest("file", "../x"));
		// -1 is end of stream. A server that stayed silent would make the read throw a timeout
		// instead.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	@Test
	public void aPeerResetWhileSendingLeavesTheOtherSessionsServed() throws Exception {
		// A hundred chunks, so the transfer is far from done when the client resets.
		write(new File(home, "reset.bin"), bytes(Constant.LEN_FILEBODY * 100));
		Socket socket = connectWithSmallBuffer(filePort);
		socket.getOutputStream().write(fileRequest("file", "reset.bin"));
		// Reading 1000 bytes proves the transfer has started before the reset.
		read(socket, 1000);
		Thread.sleep(300);
		// A zero linger makes close send a reset rather than a normal close, so the server's next
		// write fails.
		socket.setSoLinger(true, 0);
		socket.close();
		write(new File(home, "small.bin"), bytes(10));
		// More 10-byte fetches than there are processors. Each must end in one last chunk "2",
		// showing the service still serves other sessions after the failed one.
		for (int i = 0; i <= Runtime.getRuntime().availableProcessors(); i++) {
			assertEquals("2", fetch(connect(filePort), "small.bin", new ByteArrayOutputStream(), 0));
		}
	}

	@Test
	public void requestsSplitAcrossReadsKeepTheirBounds() throws Exception {
		Socket socket = connect(commandPort);
		// split in the header, then in the text
		for (int cut : new int[] {30, Constant.LEN_MSG_HEAD + 5}) {
			// The first request is cut inside the header (30) or 5 bytes into the text. Its rest
			// comes in the same write as the second request, so the server must finish one message
			// across two reads and find where the next one starts.
			sendSplit(socket, msgSendRequest("one"), cut, msgSendRequest("two"));
			assertArrayEquals(new String[] {"ok", "feedbackone"}, msgSendReply(socket));
			assertArrayEquals(new String[] {"ok", "feedbacktwo"}, msgSendReply(socket));
		}
		byte[] data = bytes(Constant.LEN_FILEBODY + 100);
		sendSplit(socket, uploadRequest("s_split.txt", slice(data, 0, Constant.LEN_FILEBODY)), 1000,
				uploadRequest("s_split.txt", slice(data, Constant.LEN_FILEBODY, 100)));
		assertEquals("s_split.txt", uploadReply(socket));
		// The second reply, the id, is read and dropped.
		uploadReply(socket);
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		// Uploads land under home/上传文件/yyyy/MM/dd/<name>, using the current date.
		assertArrayEquals(data, Files.readAllBytes(new File(home, "上传文件/" + day + "/s_split.txt").toPath()));
		// "none" does not exist, so both split delete requests answer "0".
		sendSplit(socket, fileRequest("delete", "none"), 150, fileRequest("delete", "none"));
		for (int i = 0; i < 2; i++) {
			assertEquals("0", ByteUtil.ByteToDeleteResponseMsg(read(socket, Constant.LEN_DELETERESPONSE)).getDeleteFlag());
		}
		write(new File(home, "split.bin"), bytes(10));
		// Each download reply reports the whole 10 bytes, because both requests start at offset 0.
		sendSplit(socket, downloadRequest("split.bin", 0), 100, downloadRequest("split.bin", 0));
		for (int i = 0; i < 2; i++) {
			assertEquals("10", readFileResponse(socket).getFile_length());
		}
		socket.close();

		socket = connect(filePort);
		sendSplit(socket, fileRequest("file", "split.bin"), 100, fileRequest("file", "split.bin"));
		for (int i = 0; i < 2; i++) {
			assertEquals("10", readFileResponse(socket).getFile_length());
		}
		socket.close();
	}

	@Test
	public void uploadAppendsChunksAndRecordsTheFile() throws Exception {
		byte[] data = bytes(Constant.LEN_FILEBODY + 100);
		Socket socket = connect(commandPort);
		String[] replies = new String[2];
		for (int chunk = 0; chunk < 2; chunk++) {
			// A full LEN_FILEBODY chunk, then a 100-byte chunk whose shortness ends the upload.
			byte[] body = slice(data, chunk * Constant.LEN_FILEBODY, chunk == 0 ? Constant.LEN_FILEBODY : 100);
			socket.getOutputStream().write(uploadRequest("a_report.txt", body));
			// Each reply is awaited before the next chunk is sent.
			replies[chunk] = uploadReply(socket);
		}
		// a name without a dot is all filename
		socket.getOutputStream().write(uploadRequest("notes", bytes(5)));
		String notes = uploadReply(socket);
		socket.close();
		assertEquals("a_report.txt", replies[0]);

		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertArrayEquals(data, Files.readAllBytes(new File(home, "上传文件/" + day + "/a_report.txt").toPath()));
		// This is the JdbcTemplate EDMNioServerMain.start gave the server, reading the same H2
		// database the upload wrote to.
		AbstractNioServer server = (AbstractNioServer) factory.getNioServers().get("commandServer");
		Map<String, Object> row = server.getJdbcTemplate().queryForMap(
				"select filename, filetype, filesize, finalname from cwm_file where fileid = ?", Integer.valueOf(replies[1]));
		// "a_report.txt" is recorded with filename "report", filetype "txt" and the full name as
		// finalname. filesize is compared as text so that any numeric type the column maps to will
		// match.
		assertEquals("report", row.get("filename"));
		assertEquals("txt", row.get("filetype"));
		assertEquals(String.valueOf(data.length), String.valueOf(row.get("filesize")));
		assertEquals("a_report.txt", row.get("finalname"));
		assertEquals("notes", server.getJdbcTemplate().queryForObject(
				"select filename from cwm_file where fileid = ?", String.class, Integer.valueOf(notes)));
	}

	@Test
	public void downloadSendsTheRestFromTheOffset() throws Exception {
		byte[] data = bytes(Constant.LEN_FILEBODY + 500);
		write(new File(home, "down.bin"), data);
		Socket socket = connect(commandPort);
		int offset = 100;
		// With LEN_FILEBODY+500 bytes from offset 100, the first reply has code "0" and
		// LEN_FILEBODY bytes. The second has code "2" and the last 400 bytes, leaving offset at
		// the file's end. msg_len carries the whole file size each time.
		for (String end : new String[] {"0", "2"}) {
			socket.getOutputStream().write(downloadRequest("down.bin", offset));
			FileResponseMessage resp = readFileResponse(socket);
			assertEquals(end, resp.getHead().getReserved_code());
			assertEquals(String.valueOf(data.length), resp.getHead().getMsg_len());
			int length = Math.min(Constant.LEN_FILEBODY, data.length - offset);
			assertArrayEquals(slice(data, offset, length), resp.getFilecontent());
			offset += length;
		}
		// from the end, an empty last chunk
		socket.getOutputStream().write(downloadRequest("down.bin", offset));
		FileResponseMessage resp = readFileResponse(socket);
		assertEquals("2", resp.getHead().getReserved_code());
		// Asking from the end gives code "2" and length "0".
		assertEquals("0", resp.getFile_length());
		socket.close();
	}

	@Test
	public void deleteAnswersOneOnlyForAFileItRemovedUnderHome() throws Exception {
		File inside = new File(home, "old.txt");
		File outside = new File(folder.getRoot(), "keep.txt");
		write(inside, bytes(10));
		write(outside, bytes(10));
		Socket socket = connect(commandPort);
		// The first delete removes the file and answers "1". The repeat finds nothing and answers
		// "0". "../keep.txt" lies outside home, so it is refused with "0" and the file is kept.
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
		// Cut to just the header, the unknown request has no body. The next MSGSEND still gets its
		// own reply, so the server did not take those bytes as the unknown request's body.
		socket.getOutputStream().write(Arrays.copyOf(fileRequest("nosuch", ""), Constant.LEN_MSG_HEAD));
		assertArrayEquals(new String[] {"ok", "feedbackhi"}, msgSend(socket, "hi"));
		socket.close();
	}

	@Test
	public void idleOrStalledSessionIsClosedButNotOneThatIsSentTo() throws Exception {
		Socket socket = connect(commandPort);
		// A connection that never sends anything is closed by the server after the idle limit.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();

		// stalled in the middle of a header
		socket = connect(commandPort);
		// Thirty bytes, part of a header, and then nothing.
		socket.getOutputStream().write(msgSendRequest("x"), 0, 30);
		assertEquals(-1, socket.getInputStream().read());
		socket.close();

		// a download read slowly, for longer than soTimeout
		byte[] data = bytes(Constant.LEN_FILEBODY * 100);
		write(new File(home, "long.bin"), data);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// There are 101 chunks, 100 full and one empty, with 50 ms after each: at least 5050 ms,
		// past the 3000 limit. Yet the session is not closed while it is being written to.
		fetch(connectWithSmallBuffer(filePort), "long.bin", received, 50);
		assertArrayEquals(data, received.toByteArray());
	}

	@Test
	public void requestIsLoggedUnderLogDir() throws Exception {
		Socket socket = connect(commandPort);
		msgSend(socket, "log");
		socket.close();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The log file is Logs/<day>_<day> under nio.log.dir. Handling a request writes a line
		// containing "curLen".
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "Logs/" + day + "_" + day).toPath()));
		assertTrue(log, log.contains("curLen"));
	}
}
