/*
 * Accepting server: start0 opens a non-blocking server channel bound to the local address,
 * registers it for accept on its own selector, starts the reader and writer threads and an accept
 * thread running run. Each accepted channel becomes a session with a new id and goes to the next
 * reader and writer thread. stop0 clears the started flag, wakes the selector, closes every
 * session, stops the reader and writer threads and closes the selector and channel. The
 * constructor builds one reader and writer thread per available processor.
 */
package com.garreno.nio.server;

import com.garreno.nio.process.DefaultOverTimeHandler;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.NioSessionImpl;
import com.garreno.nio.process.OverTimeHandler;
import com.garreno.nio.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class EDMNioServer extends AbstractNioServer implements Runnable {

	private static final int CPU_NUM = Runtime.getRuntime().availableProcessors();
	private ServerSocketChannel ssChannel;
	private Selector selector;
	private int maxSessions;
	private String logDir;
	private boolean logStatus;// 是否开启本次系统运行的日志记录

	public EDMNioServer() throws Exception {
		super();
		// With four processors this makes four ReadWriteThreads, each with its own selector.
		this.initReadWriteThread(CPU_NUM);
		overTimeHandler = new DefaultOverTimeHandler();
	}

	/*
	 * 初始化socket 并且开启定时器和监听线程
	 */
	@Override
	protected void start0() throws Exception {
		Log.initLog(logDir, logStatus);// 初始化日志地址
		// Checked after log setup but before anything is opened, so a missing address leaves no
		// channel behind.
		if (this.localSocketAddress == null) {
			throw new Exception("没有绑定地址");
		}
		this.startTimer();
		this.selector = Selector.open();
		this.ssChannel = ServerSocketChannel.open();
		this.ssChannel.configureBlocking(false);
		ServerSocket ss = this.ssChannel.socket();
		try {
			ss.bind(localSocketAddress);
		} catch (IOException e) {
			// The timer stays, and a later start uses it again.
			this.selector.close();
			this.ssChannel.close();
			throw e;
		}
		// Registered only after bind succeeds.
		this.ssChannel.register(this.selector, SelectionKey.OP_ACCEPT);
		this.startReadWriteThread();
		Thread t = new Thread(this, "TDMSocketServer");
		t.start();
		this.setStarted(true);
	}

	/*
	 * 关闭socket服务
	 * 
	 * @see com.garreno.nio.server.AbstractNioServer#stop0()
	 */
	@Override
	protected void stop0() throws IOException {
		// Lets a blocked select return before sessions are closed, and the accept loop end.
		this.started = false;
		this.selector.wakeup(); // selectKey 退出
		this.closeAllSession();
		this.stopReadWriteThread(); // readNio 停止
		try {
			this.selector.close();
			this.ssChannel.close();
		} catch (IOException e) {
		}

	}

	/*
	 * 非阻塞socket 的一个服务端监听
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		started = true;
		while (started) {
			try {
				// No timeout: only a new connection or the wakeup in stop0 returns it.
				this.selector.select();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// stop0 clears started before its wakeup, so the loop ends here and leaves the selector
			// to stop0 to close.
			if (!started) {
				break;
			}
			Iterator<SelectionKey> i = this.selector.selectedKeys().iterator();
			while (i.hasNext()) {
				SelectionKey sk = i.next();
				i.remove();
				if (!sk.isValid()) {
					System.err.println("该selectionkey 不可用");
				}

				if (sk.isAcceptable()) {// 遍历选择出来的准备接收连接的key
					SocketChannel sc = null;
					try {
						// On a non-blocking channel accept returns null when no connection is
						// waiting; that case is skipped below.
						sc = ssChannel.accept();
						sc.configureBlocking(false);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (sc == null) {
						continue;
					}
					// The id comes from the shared counter; the session is then queued for a
					// reader and writer thread.
					NioSession session = newSession(sc);// 配置session
					scheduleToDispatch(session);
				}
			}
		}

	}

	/**
	 * Sessions here are exactly NioSessionImpl, so registerIoSessionNow registers them for reads.
	 */
	public NioSession createSessionImpl(Long sessionID, SocketChannel sc) {
		return new NioSessionImpl(sessionID, sc, this);
	}

	public OverTimeHandler getOverTimeHandler() {
		return overTimeHandler;
	}

	public int getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	public EDMNioServer createServer() {
		// Returns this same instance; no new server is made.
		return this;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public boolean isLogStatus() {
		return logStatus;
	}

	public void setLogStatus(boolean logStatus) {
		this.logStatus = logStatus;
	}

}
