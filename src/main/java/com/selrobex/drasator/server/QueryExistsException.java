/*
 * Reports a stored query name that is already taken; create builds the standard message from that
 * name.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * A stored query with the given name exists already.
 */
public class QueryExistsException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public QueryExistsException(final String theMessage) {
		super(theMessage);
	}

	public QueryExistsException(final Throwable theCause) {
		super(theCause);
	}

	public QueryExistsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public static QueryExistsException create(final String theName) {
		// For daily, the message is: Query 'daily' already exists.
		return new QueryExistsException(String.format("Query '%s' already exists.", theName));
	}
}
