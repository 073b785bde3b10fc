/*
 * Checked exception of the index layer; the constructors let a failure carry a message, an
 * underlying cause, or both.
 */
package com.selrobex.drasator.index;

/**
 * An error reading, writing or managing an index.
 */
public class IndexException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexException(final String theMessage) {
		super(theMessage);
	}

	public IndexException(final Throwable theCause) {
		super(theCause);
	}

	public IndexException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
