/*
 * Checked exception that RedisWriter's doStart throws when it cannot connect.
 */
package com.sf.bcsp.dataprovider.exception;

public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeOutException(String message) {
		super(message);
	}
}
