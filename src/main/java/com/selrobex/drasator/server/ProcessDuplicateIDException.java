/*
 * Reports a clash of process ids as a DrasatorException; create builds the standard message from
 * the id.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * A process with the given id is running already.
 */
public class ProcessDuplicateIDException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public ProcessDuplicateIDException(final String theMessage) {
		super(theMessage);
	}

	public ProcessDuplicateIDException(final Throwable theCause) {
		super(theCause);
	}

	public ProcessDuplicateIDException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public static ProcessDuplicateIDException create(final String theName) {
		// For load-1, the message reads: A process with ID 'load-1' already exists.
		return new ProcessDuplicateIDException(String.format("A process with ID '%s' already exists.", theName));
	}
}
