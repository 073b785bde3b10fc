/*
 * Reports a process id with no match; create is the short way to build the standard message.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * No process has the given id.
 */
public class ProcessNotFoundException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public ProcessNotFoundException(final String theMessage) {
		super(theMessage);
	}

	public ProcessNotFoundException(final Throwable theCause) {
		super(theCause);
	}

	public ProcessNotFoundException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public static ProcessNotFoundException create(final String theName) {
		// For load-1, this gives: Process 'load-1' not found.
		return new ProcessNotFoundException(String.format("Process '%s' not found.", theName));
	}
}
