/*
 * An IOException subtype, so code handling I/O failures on open also catches it; it carries only a
 * message.
 */
package com.drasator.starrocks;

import java.io.IOException;

/**
 * Thrown when the storage kernel cannot open because its files are inconsistent, e.g. the transaction
 * store holds timestamps beyond the initial timestamp it was given.
 */
public class CorruptionException extends IOException {

	public CorruptionException(final String theMessage) {
		super(theMessage);
	}
}
