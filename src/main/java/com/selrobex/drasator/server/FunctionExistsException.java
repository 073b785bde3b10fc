/*
 * Reports a clash with an existing stored function name through DrasatorException; every
 * constructor only hands message and cause to the superclass.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * A stored function with the given name exists already.
 */
public class FunctionExistsException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public FunctionExistsException(final String theMessage) {
		super(theMessage);
	}

	public FunctionExistsException(final Throwable theCause) {
		super(theCause);
	}

	public FunctionExistsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
