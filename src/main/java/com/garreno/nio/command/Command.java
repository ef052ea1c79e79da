package com.garreno.nio.command;

import com.garreno.nio.message.MsgHeader;
import com.garreno.nio.process.NioSession;

import java.io.IOException;

/**
 * @category nio server 命令行接口
 */
public interface Command {
	/**
	 * @功能 执行相应的命令
	 * @param session
	 * @param header
	 * @throws IOException 
	 */
	void execute(NioSession session,MsgHeader header) throws IOException;
}
