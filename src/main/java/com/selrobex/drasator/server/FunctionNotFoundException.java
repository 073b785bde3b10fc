/*
 * Reports a stored function lookup that found no match; as a plain DrasatorException subtype it
 * carries only the message and cause given to it.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * No stored function has the given name.
 */
public class FunctionNotFoundException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public FunctionNotFoundException(final String theMessage) {
		super(theMessage);
	}

	public FunctionNotFoundException(final Throwable theCause) {
		super(theCause);
	}

	public FunctionNotFoundException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
