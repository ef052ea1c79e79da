/*
 * Common message header whose five fields are all kept as strings. Each setter checks the value's
 * length against its Constant limit and stores the literal error instead when the value is too
 * long, so oversized input is not rejected but becomes a marker value. Passing null throws
 * NullPointerException from length().
 */
package com.garreno.nio.message;

import com.garreno.nio.util.Constant;

public  class MsgHeader {
	/**协议版本号*/
	private String  version;
	/**消息总长度*/
	private String  msg_len;
	/**请求类型*/
	private String  msg_type;
	/**用户名*/
	private String  userid;
	/**备用的code位，用于服务器状态时用*/
	private String  reserved_code;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		// Example: a version longer than LEN_VERSION characters is stored as error, while one of
		// exactly LEN_VERSION characters is kept.
		if (version.length() > Constant.LEN_VERSION)
			version = "error";
		this.version = version;
	}
	
	public String getMsg_len() {
		return msg_len;
	}
	
	public void setMsg_len(String msg_len) {
		if (msg_len.length() > Constant.LEN_MSG_LENGTH)
			msg_len = "error";
		this.msg_len = msg_len;
	}
	public String getMsg_type() {
		return msg_type;
	}
	
	public void setMsg_type(String msg_type) {
		if (msg_type.length() > Constant.LEN_MSG_TYPE)
			msg_type = "error";
		this.msg_type = msg_type;
	}
	public String getUserid() {
		return userid;
	}
	
	public void setUserid(String userid) {
		if (userid.length() > Constant.LEN_USERID)
			userid = "error";
		this.userid = userid;
	}
	public String getReserved_code() {
		return reserved_code;
	}
	
	public void setReserved_code(String reserved_code) {
		if (reserved_code.length() > Constant.LEN_RESERVED_CODE)
			reserved_code = "error";
		this.reserved_code = reserved_code;
	}
}
