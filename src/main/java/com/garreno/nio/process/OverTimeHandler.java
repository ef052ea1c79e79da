/*
 * Policy for reacting to a session's read, write or general inactivity timeouts.
 */
package com.garreno.nio.process;

public interface OverTimeHandler {
	
	public void onReadOverTime(NioSession session);
	
	public void onWriterOverTime(NioSession session);
	
	public void onDefaultOverTime(NioSession session);
}
