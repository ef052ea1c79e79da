/*
 * Runs one selector loop that serves many sessions: each pass waits up to one second for ready
 * channels, finishes pending connects, reads and writes, then drains three queues that other
 * threads fill. Other threads never touch the selector directly; scheduleRegister,
 * scheduleOverTime and scheduleControl offer a session to a concurrent queue and wake the
 * selector, and the loop thread then registers channels, delivers overtime notices and turns write
 * interest on. Registration and removal are reported to every added listener. init must run before
 * run or any schedule call, since it creates the selector and the queues.
 */
package com.garreno.nio.process;

import com.garreno.nio.data.MomoryManagerByte;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.util.Constant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReadWriteThread implements Runnable {

	private Selector selector;
	private volatile boolean isRunning;
	String threadName;
	/**
	 * Listeners told of session registration and removal; a plain HashSet read by the loop thread,
	 * filled by the manager before the thread starts.
	 */
	private HashSet<DispatchEventListener> listenerSet;
	private MomoryManagerByte memManager;

	/**
	 * Sessions waiting to be registered with this selector; offered from any thread, drained only
	 * on the loop thread.
	 */
	private ConcurrentLinkedQueue<NioSession> waitRegQueue;
	/**
	 * Sessions whose write interest must be turned on from the loop thread.
	 */
	private ConcurrentLinkedQueue<NioSession> waitControlQueue;
	/**
	 * Sessions with an overtime notice to deliver on the loop thread.
	 */
	private ConcurrentLinkedQueue<NioSession> waitOverTimeQueue;

	private int maxIoSessionNum;

	@Override
	public void run() {
		isRunning = true;

		while (isRunning) {
			try {
				// The one-second timeout makes the queue draining below run at least once a second
				// even with no channel events; a select failure is printed and the pass goes on.
				selector.select(1000);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// close clears isRunning before its wakeup, so the loop ends here and leaves the
			// selector to close.
			if (!isRunning) {
				break;
			}
			Iterator<SelectionKey> i = this.selector.selectedKeys().iterator();
			while (i.hasNext()) {
				SelectionKey sk = i.next();
				// The selector never removes keys from the selected set itself, so without this
				// the same key would be handled again on the next pass.
				i.remove();
				NioSession session = (NioSession) sk.attachment();
				// An invalid key means its channel or key was cancelled; the session is closed at
				// once, a close failure is ignored, and no readiness is checked.
				if (!sk.isValid()) {
					try {
						session.closeNow0();
					} catch (IOException e) {
						continue;
					}
					continue;
				}
				// Each check tests isValid again because the previous handler may have closed the
				// session and cancelled the key.
				if (sk.isValid() && sk.isConnectable()) {
					try {
						handleConnect(session);
					} catch (IOException e) {
						e.printStackTrace();
						session.close();
					}
				}
				if (sk.isValid() && sk.isReadable()) {
					handleRead(session);
				}
				if (sk.isValid() && sk.isWritable()) {
					handleWrite(session);
				}
			}
			// Draining happens after the keys, on this thread, so registration and interest
			// changes touch the selector only from here.
			handleOverTimeSessions();
			registerIoSessionsNow();
			changeControls();
		}
	}

	/*
	 * 初始化线程参数数据
	 */
	public void init(int maxIoSessionNum) throws Exception {
		// Calling init again replaces the listeners, queues and selector; sessions on the old
		// selector are not moved.
		listenerSet = new HashSet<DispatchEventListener>();
		memManager = new MomoryManagerByte(
				Constant.SESSION_BUFFER * 100,
				Constant.SESSION_BUFFER,
				Constant.SESSION_BUFFER * 100, true);
		waitRegQueue = new ConcurrentLinkedQueue<NioSession>();
		waitControlQueue = new ConcurrentLinkedQueue<NioSession>();
		waitOverTimeQueue = new ConcurrentLinkedQueue<NioSession>();
		selector = Selector.open();
		this.maxIoSessionNum = maxIoSessionNum;
	}

	public void addListener(DispatchEventListener listener) {
		listenerSet.add(listener);
	}

	public void close() {
		// The flag is cleared before the wakeup so the loop exits at its check and does not touch
		// the closed selector; a close failure is ignored.
		isRunning = false;
		this.wakeup();
		try {
			selector.close();
		} catch (IOException e) {
		}
	}

	public void wakeup() {
		this.selector.wakeup();
	}

	/**
	 * A null session is ignored; the wakeup lets a blocked select return so the session is
	 * registered in this pass rather than after the timeout.
	 */
	public void scheduleRegister(NioSession session) {
		if (session == null) {
			return;
		}
		waitRegQueue.offer(session);

		this.wakeup();
	}

	public MomoryManagerByte getMemManager() {
		return memManager;
	}

	public void setMemManager(MomoryManagerByte memManager) {
		this.memManager = memManager;
	}

	/**
	 * Runs on the loop thread, after registration and after a connect finishes.
	 */
	void onRegisterSession(NioSession session) {
		Iterator<DispatchEventListener> iter = listenerSet.iterator();
		while (iter.hasNext()) {
			DispatchEventListener listener = iter.next();
			listener.onRegisterSession(session);
		}
	}

	void onRemoveSession(NioSession session) {
		Iterator<DispatchEventListener> iter = listenerSet.iterator();
		while (iter.hasNext()) {
			DispatchEventListener listener = iter.next();
			listener.onRemoveSession(session);
		}
	}

	/*
	 * 注册一个处理该NioSession的线程
	 */
	private void registerIoSessionsNow() {
		// Drains until the queue is empty; a failed registration closes that session and the rest
		// are still registered.
		while (true) {
			NioSessionImpl session = (NioSessionImpl) waitRegQueue.poll();
			if (session == null) {
				return;
			}

			try {
				registerIoSessionNow(session);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					session.closeNow0();
				} catch (IOException e1) {
				}
			}
		}
	}

	/*
	 * 注册一个SelectionKey 并且开启超时检测
	 */
	private void registerIoSessionNow(NioSessionImpl session) throws IOException {
		SocketChannel channel = session.getChannel();
		if (channel == null) {
			throw new Error("通道不能为空");
		}
		channel.configureBlocking(false);
		// Only exact NioSessionImpl instances are registered for reads here and reported to
		// listeners; a subclass skips both steps but still gets timestamps and the overtime task.
		if (session.getClass() == NioSessionImpl.class) {
			SelectionKey selectKey = channel.register(this.selector, SelectionKey.OP_READ, session);
			session.setSelectionKey(selectKey);
			onRegisterSession(session);

		}

		// All three times start at registration, so the first overtime check measures from here.
		session.lastAccessTime = System.currentTimeMillis();
		session.lastReadTime = System.currentTimeMillis();
		session.lastWriteTime = System.currentTimeMillis();
		// The task first runs one interval after registration and then every interval; with the
		// default 5000 ms it runs at 5 s, 10 s, 15 s and so on. The server's timer must already
		// exist, which startTimer ensures.
		session.getServer().getTimer()
				.schedule(session.getCheckOverTime(), session.getServer().getOverTimeIntervalCheckTime(),
						session.getServer().getOverTimeIntervalCheckTime());// 保持连接进行超时检测
	}

	public void handleOverTimeSessions() {
		while (true) {
			NioSessionImpl session = (NioSessionImpl) waitOverTimeQueue.poll();
			if (session == null) {
				return;
			}
			// The notice runs on the loop thread, the one that owns this session's key.
			session.notifyOverTime();
		}
	}

	/**
	 * A null session is ignored; the wakeup makes the notice run within this pass.
	 */
	public void scheduleOverTime(NioSession session) {
		if (session == null) {
			return;
		}
		this.waitOverTimeQueue.offer(session);
		this.wakeup();
	}

	/*
	 * 监听读写，由于默认为非阻塞模式，写入一次不一定能写入所有数据
	 */
	private void changeControls() {
		while (true) {
			NioSessionImpl session = (NioSessionImpl) waitControlQueue.poll();
			if (session == null) {
				return;
			}
			// Closed sessions are skipped; the flag set around the change lets scheduleControl
			// skip queueing the same session while it is being changed.
			if (!session.isClose()) {
				session.isChangeingControl.set(true);
				session.setWriteControl(true);
				session.isChangeingControl.set(false);
			}
		}

	}

	public void handleRead(NioSession session) {
		NioSessionImpl nioSession = (NioSessionImpl) session;
		// Any exception from readNow, not only IO, closes the session; read and access times
		// update only after a read succeeds.
		try {
			nioSession.readNow();
			nioSession.lastReadTime = System.currentTimeMillis();
			nioSession.lastAccessTime = nioSession.lastReadTime;
		} catch (Exception e) {
			e.printStackTrace();
			session.close();
		}
	}

	/**
	 * Peek before poll keeps a message queued until it is fully written. Status 0 writes one
	 * message per writable event, and a failed write closes the session. Status 1 closes the
	 * session after the messages ahead of it. An empty queue turns write interest off.
	 */
	public void handleWrite(NioSession session) {
		NioSessionImpl nioSession = (NioSessionImpl) session;
		Queue<NioMessage> writeQueue = nioSession.getWriteQueue();
		while (true) {
			NioMessage msg = writeQueue.peek();
			if (msg == null) {
				session.setWriteControl(false);
				return;
			}
			switch (msg.getStatus()) {
			case 0:
				ByteBuffer outBuffer = ByteBuffer.wrap(msg.getContent());
				try {
					// Repeats write until every byte is sent, since a non-blocking write may
					// accept fewer bytes than remain, and zero when the socket buffer is full.
					do {
						nioSession.getChannel().write(outBuffer);
					} while (outBuffer.hasRemaining());
					// The message leaves the queue only once fully sent; returning leaves later
					// messages for the next writable event, with write interest still on.
					writeQueue.poll();
					// 更新最后一次写时间
					nioSession.lastWriteTime = System.currentTimeMillis();
					nioSession.lastAccessTime = nioSession.lastWriteTime;
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// The peer is gone: what is queued is dropped and the session closed now.
					session.close();
					writeQueue.clear();
					removeIoSessionNow(session);
					return;
				}

			case 1:
				// The session is closed and removed before the marker is polled, so messages after
				// it are never written.
				removeIoSessionNow(session);
				writeQueue.poll();
				return;
			default:
				System.out.println("no action");
			}
			if (writeQueue.peek() == null) {
				session.setWriteControl(false);
			}
			// 更新最后一次写时间
			nioSession.lastWriteTime = System.currentTimeMillis();
			nioSession.lastAccessTime = nioSession.lastWriteTime;
		}
	}

	public void scheduleControl(NioSessionImpl session) {
		// While the loop thread is inside changeControls for this session the offer is skipped,
		// but the wakeup still happens.
		if (!session.isChangeingControl.get()) {
			this.waitControlQueue.offer(session);
		}
		this.wakeup();
	}

	public void handleConnect(NioSession session) throws IOException {

		// finishConnect returns false while the connection is still pending, and the key waits for
		// a later connectable event; once true the session reads and writes and stops waiting for
		// connect. An IOException reaches run, which closes the session.
		if (session.getChannel().finishConnect()) {
			session.setReadControl(true);
			session.setWriteControl(true);
			session.setConnectControl(false);
			onRegisterSession(session);
		}

	}

	private void removeIoSessionNow(NioSession session) {
		NioSessionImpl nioSession = (NioSessionImpl) session;
		try {
			nioSession.closeNow();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Listeners are told in finally, so the session leaves the server's map even when
			// closeNow fails.
			onRemoveSession(nioSession);
		}
	}

}
