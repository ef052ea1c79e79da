/*
 * Unchecked exception that reports invalid server configuration, such as an unexpected child
 * element inside servers.
 */
package com.garreno.nio.spring.config;

public class NioServerConfigurationException extends RuntimeException {

	private static final long serialVersionUID = -1328432839915898983L;

	public NioServerConfigurationException() {
	}

	public NioServerConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public NioServerConfigurationException(String message) {
		super(message);
	}

	public NioServerConfigurationException(Throwable cause) {
		super(cause);
	}

}
