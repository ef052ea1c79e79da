/*
 * Unchecked exception offering the four usual RuntimeException constructors: none, message,
 * message with cause, and cause.
 */
package com.garreno.nio.server;

public class NioServerRuntimeException extends RuntimeException{
	

	/**
	 * Fixed serial version so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = -1328432839915898984L;

	public NioServerRuntimeException(){}
	
	public NioServerRuntimeException(String message, Throwable cause){
		super(message, cause);
	}
	
	public NioServerRuntimeException(String message){
		super(message);
	}
	
	public NioServerRuntimeException(Throwable cause){
		super(cause);
	}
	
}
