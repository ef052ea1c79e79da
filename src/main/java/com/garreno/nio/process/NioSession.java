/*
 * Client-server session contract: the channel, its selection key, an id and the owning read/write
 * thread. It also provides switches for interest ops, handling a request, queuing writes and
 * closing.
 */
package com.garreno.nio.process;

import com.garreno.nio.data.NioMessage;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * 客户端-服务器会话的抽象接口类
 * 
 */
public interface NioSession {
	
	public ReadWriteThread  getRwThread();
	
	public void  setRwThread(ReadWriteThread  rwThread);
	
	public void allocatBuffer();
	
	public void closeNow0() throws IOException;
	
	public SocketChannel getChannel();
	
	public void  setChannel(SocketChannel  channel);
	
	public long getId();
	
	public void  setId(long  id);
	
	public void setConnectControl(boolean isopen);
	
	public void setWriteControl(boolean isopen);
	
	public void setReadControl(boolean isopen);
	
	/**
	 * readNow handles one request through the server's handler.
	 */
	public void readNow() throws IOException;
	
	/**
	 * close starts an orderly shutdown, while closeNow0 releases the key, channel and buffer at
	 * once.
	 */
	public void close() ;
	
	SelectionKey getSelectionKey();
	
	void setSelectionKey(SelectionKey selectionKey);
	
	void write(NioMessage msg) throws IOException;
}
