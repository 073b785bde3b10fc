/*
 * Immutable result of a connection test: a flag and an optional message.
 */
package com.selrobex.drasator.catalog;

/**
 * Whether a connection could be made, with the message that tells why not.
 */
public final class ConnectionStatus {

	private final boolean mConnected;

	private final String mMessage;

	public ConnectionStatus(final boolean theConnected, final String theMessage) {
		mConnected = theConnected;
		mMessage = theMessage;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		// For example, (false, "timeout") gives "not connected: timeout", while a null or empty
		// message leaves only "not connected".
		return (mConnected ? "connected" : "not connected") + (mMessage == null || mMessage.isEmpty() ? "" : ": " + mMessage);
	}
}
