/*
 * Holds one client connection's state and links handler threads with the session's
 * ReadWriteThread. Writers append NioMessages to a concurrent queue and call scheduleControl on
 * that thread. close queues a final close message and stops reading, and closeNow later releases
 * the key, channel and pooled buffer. Handlers pull request bytes synchronously through read,
 * which blocks up to soTimeout when no data is ready. A TimerTask watches for inactivity and, at
 * most once until the check has run, asks the thread to run notifyOverTime, which passes the
 * session to the server's timeout handler.
 */
package com.garreno.nio.process;

import com.garreno.nio.data.EDMNioMessage;
import com.garreno.nio.data.NioMessage;
import com.garreno.nio.server.AbstractNioServer;
import com.garreno.nio.util.Constant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 客户端-服务器 会话的抽象实现类
 * 
 */
public class NioSessionImpl implements NioSession {
	
	private long  id;
	private SocketChannel channel;
	private AbstractNioServer server;
	private ReadWriteThread  rwThread;
	private ByteBuffer buffer;
	private SelectionKey selectionKey;
	/**
	 * Set only after closeNow has released the resources; once it is true, write drops messages.
	 */
	private volatile boolean isClose;
	/**
	 * Flips once from false to true in close, so the close message is queued at most once and
	 * later writes are refused.
	 */
	AtomicBoolean isCloseing = new AtomicBoolean(false);
	/**
	 * All three timestamps start at construction; the timeout checks measure against
	 * lastAccessTime.
	 */
	long lastReadTime=System.currentTimeMillis();
	long lastWriteTime=System.currentTimeMillis();
	long lastAccessTime=System.currentTimeMillis();
	/**
	 * True while a timeout check is scheduled or being handled, so the timer task does not
	 * schedule the same session twice.
	 */
	AtomicBoolean isOverTimeHandleing = new AtomicBoolean(false);	
	
	private OverTimeCheckTask checkOverTime;
	AtomicBoolean isChangeingControl = new AtomicBoolean(false);

	/**
	 * Concurrent because handler and file threads add to it while others read it through
	 * getWriteQueue, for example its size for back-pressure.
	 */
	private ConcurrentLinkedQueue<NioMessage> writeQueue = new ConcurrentLinkedQueue<NioMessage>();
	
	public NioSessionImpl(long  id, SocketChannel  channel, AbstractNioServer  server){
		this.id=id;
		this.channel=channel;
		this.server = server;
		this.checkOverTime = new OverTimeCheckTask();
	}

	@Override
	public ReadWriteThread  getRwThread() {
		return rwThread;
	}
	
	@Override
	public void  setRwThread(ReadWriteThread rwThread) {
		this.rwThread=rwThread;
	}
	
	@Override
	public void allocatBuffer(){
		// rwThread must be set first, because the buffer comes from that thread's memory manager
		// and closeNow0 returns it there.
		buffer = rwThread.getMemManager().allocat();
	}
	
	void closeNow() throws IOException {
       // Does nothing unless close has already run, so resources are released only for a close
       // that is under way.
       if(isCloseing.get()){
    	   closeNow0();
    	   isClose=true;
       }
	}
	
	@Override
	public void closeNow0() throws IOException{
		// The key is cancelled before the channel is closed, and the buffer is released last; a
		// failure while freeing the buffer is ignored.
		if(selectionKey!=null){
			selectionKey.cancel();
		}
		if(channel!=null){
			channel.close();
			channel.socket().close();
		}
		try{
			if(buffer!=null){
				rwThread.getMemManager().free(buffer);
			}
		} catch (Exception e){
		}
	}
	
	@Override
	public void setReadControl(boolean isopen) {
		// A cancelled key, for example after closeNow, makes this a no-op; a null key throws
		// NullPointerException.
		if(!selectionKey.isValid()){
			return;
		}
		// Only the OP_READ bit changes; other interest bits such as OP_WRITE are kept.
		int op=selectionKey.interestOps();
		if(isopen){
			op|=SelectionKey.OP_READ;
		}else{
			op&=~SelectionKey.OP_READ;
		}
		selectionKey.interestOps(op);
	}
	
	@Override
	public void setWriteControl(boolean isopen) {
		// As with reading, an invalid key makes this a no-op, and only the OP_WRITE bit is
		// changed.
		if(!selectionKey.isValid()){
			return;
		}
		int op=selectionKey.interestOps();
		if (isopen) {
			op|=SelectionKey.OP_WRITE;
		}else{
			op &= ~SelectionKey.OP_WRITE;
		}
		selectionKey.interestOps(op);
	}
	
	@Override
	public void setConnectControl(boolean isopen) {
		if (!selectionKey.isValid()) {
			return;
		}
		int op = selectionKey.interestOps();
		if (isopen) {
			op |= SelectionKey.OP_CONNECT;
		} else {
			op &= ~SelectionKey.OP_CONNECT;
		}
		selectionKey.interestOps(op);
	}

	@Override
	public void readNow()throws IOException{
		// Delegates to the server's handler, which then pulls the request bytes through read.
		server.getIoHandler().messageReceived(this);
	}
	
	/**
	 * Reads what has arrived into the cleared buffer, at most max bytes, so that no read takes bytes
	 * past the message. When nothing has arrived, waits up to soTimeout for more rather than
	 * polling, and fails if none comes.
	 */
	public int read(ByteBuffer buffer, int max) throws IOException{
		// limit(max) needs max to be no larger than the buffer's capacity and assumes position 0.
		// Example: max 10 on a cleared 1024-byte buffer reads at most 10 bytes.
		buffer.limit(max);
		int length = channel.read(buffer);
		if(length == 0){
			// A temporary selector waits for data. A soTimeout of 0 or below becomes select(0),
			// which waits with no time limit.
			Selector waitSelector = Selector.open();
			try{
				channel.register(waitSelector, SelectionKey.OP_READ);
				if(waitSelector.select(Math.max(server.getSoTimeout(), 0)) == 0){
					throw new IOException("Read_Timeout");
				}
			}finally{
				waitSelector.close();
			}
			// After the ready signal this read can still return -1 if the peer has closed, which
			// callers treat as end of stream.
			length = channel.read(buffer);
		}
		return length;
	}
	
	@Override
	public void write(NioMessage msg) throws IOException{
		// Once the session is closed or closing, messages are dropped with a console note, so
		// nothing is queued behind the close message.
		if (isClose){
			System.out.println("会话已关闭！");
			return;
		}
		if(!isCloseing.get()){
			writeQueue.offer(msg);
			// Each queued message is followed by scheduleControl, so the session's thread is
			// notified of the new work.
			rwThread.scheduleControl(this);
		}else{
			System.out.println("会话正在关闭！");
		}
	}
	
	@Override
	public void close() {
		System.out.println("Session-" + this.id + "-正在关闭");
		// compareAndSet lets only the first caller queue the close message; repeated calls only
		// print.
		if(isCloseing.compareAndSet(false, true)){
			NioMessage closeMsg = new EDMNioMessage();
			// The close message goes behind any messages already queued and has a one-byte
			// placeholder body. Reading is switched off at once so no further requests are picked
			// up.
			closeMsg.setStatus(Constant.MSG_CLOSE_STATUS);
			closeMsg.setContent(new byte[1]);
			writeQueue.offer(closeMsg);
			setReadControl(false);
			rwThread.scheduleControl(this);
		}
	}

	@Override
	public SocketChannel getChannel() {
		return channel;
	}

	@Override
	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public long getId(){
		return id;
	}

	@Override
	public void setId(long id){
		this.id = id;
	}

	@Override
	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	@Override
	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	public boolean isClose() {
		return isClose;
	}
	
	public boolean isCloseing() {
		return isCloseing.get();
	}
	
	void notifyOverTime(){
		// Runs for a session scheduled by OverTimeCheckTask. If the session is still idle past
		// soTimeout and the flag is set, the server's timeout handler is called. Example:
		// soTimeout 30000 with 45000 ms idle calls onDefaultOverTime, which closes the session in
		// the default handler.
		long currTime = System.currentTimeMillis();
		long soTimeout =server.getSoTimeout();
		if(soTimeout>0&&currTime - lastAccessTime > soTimeout){
			if(isOverTimeHandleing.get()){
				server.getOverTimeHandler().onDefaultOverTime(this);
			}
			// The flag is cleared on every path, so the timer task can schedule the session again.
			isOverTimeHandleing.set(false);
			return;
		}
		isOverTimeHandleing.set(false);
	}
	
	private class OverTimeCheckTask extends TimerTask {

		@Override
		public void run() {
			long currTime = System.currentTimeMillis();
			long outTime = server.getSoTimeout();
			// A soTimeout of 0 or less turns timeout checking off.
			if(outTime<=0){
				return;
			}
			if (currTime - lastAccessTime > outTime) {
				// Fully closed sessions are skipped; sessions that are still closing are checked.
				if (isCloseing() && isClose()) {
					return;
				}
				// Only the caller that wins the flag schedules the check, so duplicate timeout
				// work does not pile up before notifyOverTime clears it.
				if (isOverTimeHandleing.compareAndSet(false, true)) {
					rwThread.scheduleOverTime(NioSessionImpl.this);
				}
			}
		}

	}

	public AbstractNioServer getServer() {
		return server;
	}

	public void setServer(AbstractNioServer server) {
		this.server = server;
	}

	public OverTimeCheckTask getCheckOverTime() {
		return checkOverTime;
	}

	public ConcurrentLinkedQueue<NioMessage> getWriteQueue() {
		return writeQueue;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
}
