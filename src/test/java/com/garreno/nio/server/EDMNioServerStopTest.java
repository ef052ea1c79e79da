/*
 * Starts the program with a soTimeout far above the test's length, so idle closing cannot explain
 * a closed session. It opens a session, stops every server, and then checks four things: the
 * client sees end of stream, both ports can be bound again, the threads named with "TDM" end, and
 * no thread died with an uncaught exception.
 */
package com.garreno.nio.server;

import static com.garreno.nio.server.NioTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EDMNioServerStopTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stopClosesOpenSessionsAndFreesThePorts() throws Exception {
		EDMNioServerFactory factory = startProgram(folder.getRoot(), "600000");
		Socket socket = connect(commandPort);
		msgSend(socket, "open");
		final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		// Installed before stop, so exceptions from threads ending during stop are collected.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				uncaught.add(e);
			}
		});
		for (NioServer server : factory.getNioServers().values()) {
			server.stop();
			assertFalse(server.isStarted());
		}
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		// Binding a new server socket throws if the port is still held.
		new ServerSocket(filePort).close();
		new ServerSocket(commandPort).close();
		// The accept and read/write threads end without touching their closed selectors.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("TDM")) {
				// Each such thread gets up to 5000 ms to end.
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
		assertEquals("[]", uncaught.toString());
	}
}
