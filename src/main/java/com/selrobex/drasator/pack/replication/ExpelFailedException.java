/*
 * Signals that a member could not be expelled from the cluster, with a message and, through the
 * second constructor, the underlying cause.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

/**
 * A member could not be expelled from the cluster.
 */
public class ExpelFailedException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public ExpelFailedException(final String theMessage) {
		super(theMessage);
	}

	public ExpelFailedException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
