package com.drasator.starrocks;

/**
 * Base class for Starrocks exceptions
 */
public class StarrocksException extends RuntimeException {

	/**
	 * Unchecked, so callers are not forced to catch it. The native test hook throws it for type 0.
	 */
	public StarrocksException() {
		super();
	}

	public StarrocksException(final String theMessage) {
		super(theMessage);
	}
}
