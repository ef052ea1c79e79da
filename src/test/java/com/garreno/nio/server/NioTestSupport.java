package com.garreno.nio.server;

import com.garreno.nio.message.FileRequestMessage;
import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.message.MsgSendResponseMessage;
import com.garreno.nio.util.ByteUtil;
import com.garreno.nio.util.Constant;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.springframework.core.io.ClassPathResource;

/**
 * Starts the program from the shipped config as its main class does, pointed by -D overrides at
 * free loopback ports and at its own folder, and talks to it with ByteUtil's layouts.
 */
class NioTestSupport {

	static int filePort;
	static int commandPort;

	static EDMNioServerFactory startProgram(File dir, String soTimeout) throws Exception {
		filePort = freePort();
		commandPort = freePort();
		System.setProperty("nio.file.port", String.valueOf(filePort));
		System.setProperty("nio.command.port", String.valueOf(commandPort));
		System.setProperty("nio.home", new File(dir, "home").getPath());
		System.setProperty("nio.log.dir", dir.getPath());
		System.setProperty("nio.db.url", "jdbc:h2:" + new File(dir, "db").getAbsolutePath() + ";MODE=Oracle");
		System.setProperty("nio.soTimeout", soTimeout);
		System.setProperty("nio.overTimeIntervalCheckTime", "300");
		new File(dir, "home").mkdirs();
		return EDMNioServerMain.start(new ClassPathResource("nio-server.xml"));
	}

	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	static Socket connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		return socket;
	}

	static MsgHeader header(String type, String len) {
		MsgHeader head = new MsgHeader();
		head.setVersion("1");
		head.setMsg_len(len);
		head.setMsg_type(type);
		head.setUserid("u1");
		head.setReserved_code("");
		return head;
	}

	/** A file or delete request: header and 256-byte name. */
	static byte[] fileRequest(String type, String filename) {
		FileRequestMessage req = new FileRequestMessage();
		req.setHead(header(type, "0"));
		req.setFilename(filename);
		return ByteUtil.FileRequestMsgToByte(req);
	}

	/** A MSGSEND request has the layout of its reply: header and 16 bytes of text. */
	static byte[] msgSendRequest(String text) {
		MsgSendResponseMessage req = new MsgSendResponseMessage();
		req.setHead(header("msgsend", "0"));
		req.setMsgContent(text);
		return ByteUtil.MsgSendResponseMsgToByte(req);
	}

	static byte[] read(Socket socket, int length) throws IOException {
		byte[] data = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(data);
		return data;
	}

	/** Sends a MSGSEND and gives the reply's code and text. */
	static String[] msgSend(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(msgSendRequest(text));
		return msgSendReply(socket);
	}

	static String[] msgSendReply(Socket socket) throws IOException {
		byte[] reply = read(socket, Constant.LEN_MSGSENDREQUEST);
		return new String[] {ByteUtil.ByteToMsgHeader(reply).getReserved_code(),
				ByteUtil.readString(reply, Constant.LEN_MSG_HEAD, Constant.LEN_MSG)};
	}

	/**
	 * Sends the first cut bytes of first, waits until the server has read them, then sends the
	 * rest of first with second behind it.
	 */
	static void sendSplit(Socket socket, byte[] first, int cut, byte[] second) throws Exception {
		socket.getOutputStream().write(first, 0, cut);
		Thread.sleep(300);
		byte[] rest = Arrays.copyOf(slice(first, cut, first.length - cut), first.length - cut + second.length);
		System.arraycopy(second, 0, rest, first.length - cut, second.length);
		socket.getOutputStream().write(rest);
	}

	static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 31 + i / 7);
		}
		return data;
	}

	static byte[] slice(byte[] data, int from, int length) {
		return Arrays.copyOfRange(data, from, from + length);
	}
}
