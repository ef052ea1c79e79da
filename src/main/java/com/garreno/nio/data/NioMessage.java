/*
 * Outbound unit placed on a session's write queue: serialized bytes, an integer status and the
 * owning session.
 */
package com.garreno.nio.data;

import com.garreno.nio.process.NioSession;

/**
 * Server接收信息的标准接口
 * 
 */
public interface NioMessage { 
	
	public byte[] getContent();
	
	public void setContent(byte[] content);
	
	public int getStatus();
	
	public void setStatus(int status);
	
	public NioSession getSession();
	
	public void setSession(NioSession session);
}
