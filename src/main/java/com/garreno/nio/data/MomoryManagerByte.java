package com.garreno.nio.data;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * The buffer pool of one read/write thread. Memory is taken in blocks and cut into buffers of
 * bufferSize bytes; a freed buffer is cleared and handed out again.
 */
public class MomoryManagerByte {

	private LinkedList<ByteBuffer> freeBuffers = new LinkedList<ByteBuffer>();
	private int bufferSize;
	private int extendSize;
	private boolean direct;

	/**
	 * @param initSize bytes taken at once, cut into buffers
	 * @param bufferSize bytes of each buffer handed out
	 * @param extendSize bytes taken more when every buffer is in use
	 * @param direct whether the memory is direct
	 */
	public MomoryManagerByte(int initSize, int bufferSize, int extendSize, boolean direct) {
		this.bufferSize = bufferSize;
		this.extendSize = extendSize;
		this.direct = direct;
		extend(initSize);
	}

	public synchronized ByteBuffer allocat() {
		if (freeBuffers.isEmpty()) {
			extend(extendSize);
		}
		return freeBuffers.poll();
	}

	public synchronized void free(ByteBuffer buffer) {
		buffer.clear();
		freeBuffers.offer(buffer);
	}

	private void extend(int size) {
		ByteBuffer block = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
		for (int i = 0; i + bufferSize <= size; i += bufferSize) {
			block.limit(i + bufferSize);
			block.position(i);
			freeBuffers.offer(block.slice());
		}
	}
}
