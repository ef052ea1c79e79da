/*
 * Callbacks fired when a session is registered with, or removed from, dispatching.
 */
package com.garreno.nio.process;

public interface DispatchEventListener {
	
	public void onRemoveSession(NioSession session);
	
	public void onRegisterSession(NioSession session);

}
