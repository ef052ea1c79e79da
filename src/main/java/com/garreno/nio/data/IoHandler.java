/*
 * Callback contract that a session invokes through readNow to handle one incoming request, with a
 * settable home directory.
 */
package com.garreno.nio.data;

import com.garreno.nio.process.NioSession;

import java.io.IOException;

/**
 * 信息数据处理接口
 * 
 */
public interface IoHandler {
	
	/**
	 * 消息处理后处理的动作，功能性方法
	 * 
	 * @param session 
	 * @throws IOException
	 */
	public void messageReceived(NioSession session) throws IOException;
	
	public String getHomeDir();
	
	public void setHomeDir(String homeDir);
}
