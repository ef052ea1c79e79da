/*
 * Owns a fixed array of ReadWriteThread workers and hands them out round robin. init builds them,
 * each with the server as its listener; start runs each on its own named thread; stop closes them.
 */
package com.garreno.nio.process;

import com.garreno.nio.server.AbstractNioServer;

public class ReadWriteThreadManager {

	/**
	 * Replaced by each init; threads from an earlier init are closed first.
	 */
	private ReadWriteThread[] ioThreads;
	private AbstractNioServer server;
	private int nextIndex = 0;

	public ReadWriteThreadManager(AbstractNioServer server) {
		this.server = server;
	}

	public void init(int readwriteThreadNum) throws Exception {
		if (ioThreads != null) {
			for (int i = 0; i < ioThreads.length; i++) {
				ioThreads[i].close();
			}
		}
		ioThreads = new ReadWriteThread[readwriteThreadNum];
		for (int i = 0; i < readwriteThreadNum; i++) {
			ioThreads[i] = new ReadWriteThread();
			// Each worker is given 2000 as its session limit.
			ioThreads[i].init(2000);
			ioThreads[i].addListener(server);
		}
	}

	public void start() {
		for (int i = 0; i < this.ioThreads.length; i++) {
			String threadName = "TDMNioProcess-" + i;
			ioThreads[i].threadName = threadName;
			Thread t = new Thread(ioThreads[i], threadName);
			t.start();
		}
	}

	public void stop() {
		for (int i = 0; i < this.ioThreads.length; i++) {
			ioThreads[i].close();
		}
	}

	public ReadWriteThread getNextReadWriteThread() {
		// The index advances before it is read, so with three threads successive calls return 1,
		// 2, 0, 1; the first call returns index 1, and with one thread it is always 0.
		nextIndex++;
		if (nextIndex >= ioThreads.length) {
			nextIndex = 0;
		}
		return ioThreads[nextIndex];
	}
}
