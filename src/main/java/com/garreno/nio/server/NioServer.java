/*
 * Lists what a configurable server exposes: socket timeout, port and local address, start and stop
 * with a started flag, overtime check interval, IO handler, session limit, log settings, a
 * name-to-command map and a JdbcTemplate. AbstractNioServer implements most of it; the session
 * limit and log settings come from EDMNioServer.
 */
package com.garreno.nio.server;

import com.garreno.nio.command.Command;
import com.garreno.nio.data.IoHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.springframework.jdbc.core.JdbcTemplate;

/*
 * NioServer
 */
public interface NioServer {

	public int getSoTimeout();

	public void setSoTimeout(int timeout);

	public int getPort();

	public void start() throws Exception;

	public boolean isStarted();

	public void stop() throws Exception;

	public InetSocketAddress getLocalSocketAddress();

	public void setLocalSocketAddress(InetSocketAddress inetAddress);

	public int getOverTimeIntervalCheckTime();

	/**
	 * Milliseconds, used as both the first delay and the period of each session's overtime task.
	 */
	public void setOverTimeIntervalCheckTime(int overTimeIntervalCheckTime);

	public IoHandler getIoHandler();

	public void setIoHandler(IoHandler ioHandler);

	public int getMaxSessions();

	public void setMaxSessions(int maxSessions);

	public String getLogDir();

	public void setLogDir(String logDir);

	public boolean isLogStatus();

	public void setLogStatus(boolean logStatus);

	public HashMap<String, Command> getCommandMap();

	public void setCommandMap(HashMap<String, Command> commandMap);

	/**
	 * Only a setter is declared here for the JdbcTemplate.
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate);
}
