/*
 * Base server holding what all sessions share: the id counter, the map of live sessions, the
 * reader and writer thread manager, the timer for overtime checks, handler, commands and a
 * JdbcTemplate. start and stop are synchronized and guarded by the started flag, leaving socket
 * work to the subclass's start0 and stop0; start also adds a JVM shutdown hook that calls stop. As
 * listener of every ReadWriteThread it puts sessions in the map on registration and removes them
 * on removal. scheduleToDispatch assigns each new session to the next thread and queues it there.
 */
package com.garreno.nio.server;

import com.garreno.nio.command.Command;
import com.garreno.nio.data.IoHandler;
import com.garreno.nio.process.DispatchEventListener;
import com.garreno.nio.process.NioSession;
import com.garreno.nio.process.OverTimeHandler;
import com.garreno.nio.process.ReadWriteThread;
import com.garreno.nio.process.ReadWriteThreadManager;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractNioServer implements NioServer, DispatchEventListener {
	/**
	 * Volatile because the accept loop reads it on its own thread while start and stop write it.
	 */
	protected volatile boolean started;
	protected int soTimeout;
	protected InetSocketAddress localSocketAddress;
	private ReadWriteThreadManager rwThreadManager;
	/**
	 * Ids start at 1, since incrementAndGet runs before the value is used.
	 */
	private AtomicLong nextId = new AtomicLong(0L);
	/**
	 * Keyed by session id; written from the reader and writer threads, read by closeAllSession.
	 */
	private ConcurrentHashMap<Long, NioSession> ioSessionMap;
	private IoHandler ioHandler;
	protected OverTimeHandler overTimeHandler;
	private Timer timer;
	/**
	 * Milliseconds; both the first delay and the period of each session's overtime task.
	 */
	private int overTimeIntervalCheckTime = 5000;
	private int port;
	private HashMap<String,Command> commandMap;
	private JdbcTemplate jdbcTemplate;
	
	public AbstractNioServer() {
		ioSessionMap = new ConcurrentHashMap<Long, NioSession>();
		rwThreadManager = new ReadWriteThreadManager(this);
	}

	public int getPort() {
		// Reads the bound address, not the port field, so it throws before setPort or
		// setLocalSocketAddress.
		if (localSocketAddress != null) {
			return localSocketAddress.getPort();
		} else {
			throw new NullPointerException("Controller is not binded");
		}
	}

	public void setPort(int port) {
		this.port = port;
		// InetSocketAddress(port) is the wildcard address on that port.
		this.localSocketAddress = new InetSocketAddress(port);
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public boolean isStarted() {
		return this.started;
	}

	public void setSoTimeout(int timeout) {
		this.soTimeout = timeout;
	}

	public synchronized void start() throws Exception {
		// Returns at once when already started; start0 is the one that sets the flag. Each start
		// after a stop adds one more hook.
		if (this.isStarted()) {
			return;
		}
		start0();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					AbstractNioServer.this.stop();
				} catch (Exception e) {
					System.err.println("NioServer服务关闭");
				}
			}
		});
	}

	public synchronized void stop() throws Exception {
		// Returns when not started, so the shutdown hook does nothing after an explicit stop.
		if (!isStarted()) {
			return;
		}
		
		stop0();
		
		this.setStarted(false);
	}

	public InetSocketAddress getLocalSocketAddress() {
		return localSocketAddress;
	}

	public void setLocalSocketAddress(InetSocketAddress inetAddress) {
		this.localSocketAddress = inetAddress;
		
	}

	void setStarted(boolean started) {
		this.started = started;
	}

	
	protected void initReadWriteThread(int readwriteThreadNum) throws Exception {
		rwThreadManager.init(readwriteThreadNum);
	}

	protected void startReadWriteThread() {
		rwThreadManager.start();
	}

	protected void stopReadWriteThread() {
		rwThreadManager.stop();
	}
	

	protected abstract void stop0() throws Exception;

	protected abstract void start0() throws Exception;
	
	
	@Override
	public void onRegisterSession(NioSession session) {
		if (session == null) {
			return;
		}
		System.out.println("Session-" + session.getId() + "-注册");
		// putIfAbsent keeps the first session for an id when registration is reported twice, as
		// both registration and a finished connect report it.
		ioSessionMap.putIfAbsent(session.getId(), session);
	}

	@Override
	public void onRemoveSession(NioSession session) {
		if (session == null) {
			return;
		}
		System.out.println("Session-" + session.getId() + "-删除");
		ioSessionMap.remove(session.getId());
	}
	
	protected void closeAllSession() {
		// The concurrent map's key view allows removals during iteration, so each session is
		// fetched again and may be gone. Each close is followed by a one-second sleep, so ten
		// sessions take at least ten seconds.
		Iterator<Long> iter = ioSessionMap.keySet().iterator();
		while (iter.hasNext()) {
			long sessionId = iter.next();
			NioSession session = ioSessionMap.get(sessionId);
			if (session != null) {
				try {
					session.close();
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	protected NioSession newSession(SocketChannel sc) {
		return createSessionImpl(nextId.incrementAndGet(), sc);
	}
	
	public abstract NioSession createSessionImpl(Long sessionID,SocketChannel sc);
	
	/*
	 * 分发
	 */
	public void scheduleToDispatch(NioSession session) {
		if (session == null) {
			return;
		}
		// The thread and buffer are set before the session is queued, so the loop thread finds
		// both ready when it registers it.
		ReadWriteThread rwThread = rwThreadManager.getNextReadWriteThread();
		session.setRwThread(rwThread);
		session.allocatBuffer();
		rwThread.scheduleRegister(session);
	}

	public IoHandler getIoHandler() {
		return ioHandler;
	}

	public void setIoHandler(IoHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	protected void startTimer() {
		if (timer == null) {
			// A daemon timer does not keep the JVM alive; it is created once and reused by later
			// starts.
			timer = new Timer(true);
		}
	}

	protected void stopTimer() {
		if (timer != null) {
			// Cancelling stops every scheduled overtime check.
			timer.cancel();
		}
	}

	public Timer getTimer() {
		return timer;
	}
	
	public abstract OverTimeHandler getOverTimeHandler();

	public int getOverTimeIntervalCheckTime() {
		return overTimeIntervalCheckTime;
	}

	public void setOverTimeIntervalCheckTime(int overTimeIntervalCheckTime) {
		this.overTimeIntervalCheckTime = overTimeIntervalCheckTime;
	}

	public HashMap<String, Command> getCommandMap() {
		return commandMap;
	}

	public void setCommandMap(HashMap<String, Command> commandMap) {
		this.commandMap = commandMap;
	}
	
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
}
