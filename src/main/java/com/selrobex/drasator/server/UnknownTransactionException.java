/*
 * Reports a transaction id that matches no open transaction; it is a DrasatorException subtype
 * whose constructors just forward message and cause.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The transaction does not exist or is no longer open.
 */
public class UnknownTransactionException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public UnknownTransactionException(final String theMessage) {
		super(theMessage);
	}

	public UnknownTransactionException(final Throwable theCause) {
		super(theCause);
	}

	public UnknownTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
