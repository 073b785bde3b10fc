/*
 * Checked exception for a partial commit in which resources reached different outcomes; it carries
 * a message and an optional cause.
 */
package com.selrobex.tx.api;

/**
 * Thrown when a commit completed only partly: some resources committed while others rolled back.
 */
public class HeuristicMixedException extends Exception {

	private static final long serialVersionUID = 1L;

	public HeuristicMixedException(final String theMessage) {
		super(theMessage);
	}

	public HeuristicMixedException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
