/*
 * Timeout policy that ignores read and write timeouts and closes the session when the general
 * timeout fires.
 */
package com.garreno.nio.process;

public class DefaultOverTimeHandler implements OverTimeHandler{
	
	@Override
	public void onReadOverTime(NioSession session) {
		
	}
	@Override
	public void onWriterOverTime(NioSession session) {
		
	}
	@Override
	public void onDefaultOverTime(NioSession session) {
		session.close();
		
	}
}
