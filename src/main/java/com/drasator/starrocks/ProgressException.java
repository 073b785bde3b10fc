/*
 * A StarrocksException subtype, built with or without a message, so handlers of native failures
 * also see cancellations.
 */
package com.drasator.starrocks;

/**
 * Thrown by the native library when a long operation (backup, restore, compaction) stops because its
 * {@link NativeProgressListener} asked to cancel it.
 */
public class ProgressException extends StarrocksException {

	public ProgressException() {
		super();
	}

	public ProgressException(final String theMessage) {
		super(theMessage);
	}
}
