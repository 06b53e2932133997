/*
 * Checked exception for a failed read or write; RedisWriter wraps the Jedis error as its cause.
 */
package com.sf.bcsp.dataprovider.exception;

public class DataAcessException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataAcessException(String message) {
		super(message);
	}

	public DataAcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
