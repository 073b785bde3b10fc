/*
 * Offers message, cause and message-with-cause constructors, each passed straight to
 * RuntimeException, and adds no state of its own.
 */
package com.selrobex.drasator.plan.eval;

/**
 * An error while translating a plan into its executable operators. It is unchecked, since plans are
 * translated through functions (e.g. the translator of the children of a path node).
 */
public class TranslateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TranslateException(final String theMessage) {
		super(theMessage);
	}

	public TranslateException(final Throwable theCause) {
		super(theCause);
	}

	public TranslateException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
