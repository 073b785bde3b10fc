/*
 * A MalformedQuery raised while turning query text into a plan; both constructors only pass the
 * message and optional cause to the superclass.
 */
package com.selrobex.drasator.plan.parser;

import com.drasator.stark.query.MalformedQuery;

/**
 * The SPARQL text could not be turned into a plan: a syntax error, or a construct the planner rejects.
 */
public class QueryParseException extends MalformedQuery {

	private static final long serialVersionUID = 1L;

	public QueryParseException(final String theMessage) {
		super(theMessage);
	}

	public QueryParseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
