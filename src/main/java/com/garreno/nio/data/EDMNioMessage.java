package com.garreno.nio.data;

import com.garreno.nio.process.NioSession;

/**
 * One message queued on a session: the encoded bytes, the status that tells the writer what to do
 * with them, and the session it belongs to.
 */
public class EDMNioMessage implements NioMessage {

	private byte[] content;

	private int status;

	private NioSession session;

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public NioSession getSession() {
		return session;
	}

	public void setSession(NioSession session) {
		this.session = session;
	}
}
