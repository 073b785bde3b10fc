/*
 * One long member, timeout, in milliseconds; it reads as 0 when the body leaves it out.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * The body of a request taking a database offline: how long to wait for its open connections, in milliseconds.
 */
public final class SetOfflineOptions extends JsonOptionsObject {

	private long timeout;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(final long theTimeout) {
		timeout = theTimeout;
	}
}
