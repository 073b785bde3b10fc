/*
 * Signals that a query lookup failed; as a DrasatorException subtype it carries only the message
 * and cause its constructors forward.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * No query, running or stored, has the given name or id.
 */
public class QueryNotFoundException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public QueryNotFoundException(final String theMessage) {
		super(theMessage);
	}

	public QueryNotFoundException(final Throwable theCause) {
		super(theCause);
	}

	public QueryNotFoundException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
