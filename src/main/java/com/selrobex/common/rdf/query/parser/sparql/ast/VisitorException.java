/*
 * Unchecked exception for failures inside visits of the SPARQL syntax tree; its four constructors
 * pass message and cause straight to RuntimeException.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Thrown by a visitor of the syntax tree. It is unchecked, so that visits can run inside lambdas
 * and streams; the cause carries the failure of the visitor, if any.
 */
public class VisitorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VisitorException() {
		super();
	}

	public VisitorException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * With only a cause, the message becomes the cause's toString, as RuntimeException does.
	 */
	public VisitorException(final Throwable theCause) {
		super(theCause);
	}

	public VisitorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
