/*
 * Holds a map of servers by name, filled through its setter; createServerFactory returns this same
 * instance.
 */
package com.garreno.nio.server;

import java.util.Map;

public class EDMNioServerFactory {
	private Map<String, NioServer> nioServers;

	public Map<String, NioServer> getNioServers() {
		return nioServers;
	}

	public void setNioServers(Map<String, NioServer> nioServers) {
		this.nioServers = nioServers;
	}

	public EDMNioServerFactory createServerFactory() {
		return this;
	}

}
