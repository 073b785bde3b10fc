/*
 * Checked, so each caller of a lock's tryLock must catch or declare it; the second constructor
 * keeps the underlying failure as the cause.
 */
package com.selrobex.drasator.locks;

/**
 * A lock could not be obtained, because another process holds it.
 */
public class DrasatorLockObtainException extends Exception {

	private static final long serialVersionUID = 1L;

	public DrasatorLockObtainException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorLockObtainException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
