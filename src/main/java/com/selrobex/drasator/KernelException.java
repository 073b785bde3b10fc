/*
 * Unchecked failure while creating or initializing the kernel; each constructor only passes a
 * message, a cause or both to RuntimeException.
 */
package com.selrobex.drasator;

/**
 * An error that keeps the kernel from being created or initialized.
 */
public class KernelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KernelException(final String theMessage) {
		super(theMessage);
	}

	public KernelException(final Throwable theCause) {
		super(theCause);
	}

	public KernelException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
