/*
 * Holds a delete reply as a message header plus a string flag saying whether the deletion
 * succeeded.
 */
package com.garreno.nio.message;

public class DeleteResponseMessage {
	
	private MsgHeader head;
	
	/** 删除成功标志 */
	private String deleteFlag;
	
	public MsgHeader getHead() {
		return head;
	}
	public void setHead(MsgHeader head) {
		this.head = head;
	}

	public String getDeleteFlag() {
		return deleteFlag;
	}
	public void setDeleteFlag(String deleteFlag) {
		this.deleteFlag = deleteFlag;
	}
	
}
