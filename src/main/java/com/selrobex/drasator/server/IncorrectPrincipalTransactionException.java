/*
 * Unlike the other server exceptions, this extends DrasatorSecurityException, so handlers of
 * security failures also catch a transaction used by someone other than its starter; the
 * constructors only forward message and cause.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.security.DrasatorSecurityException;

/**
 * A transaction is used by a user other than the one who began it.
 */
public class IncorrectPrincipalTransactionException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public IncorrectPrincipalTransactionException(final String theMessage) {
		super(theMessage);
	}

	public IncorrectPrincipalTransactionException(final Throwable theCause) {
		super(theCause);
	}

	public IncorrectPrincipalTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
