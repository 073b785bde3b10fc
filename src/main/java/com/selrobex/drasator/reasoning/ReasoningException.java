/*
 * Checked, so every operation declaring it forces callers to handle reasoning failures; it carries
 * a message, a cause or both.
 */
package com.selrobex.drasator.reasoning;

/**
 * A failure of the reasoner: computing its state, opening a connection or taking part in a transaction.
 */
public class ReasoningException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReasoningException(final String theMessage) {
		super(theMessage);
	}

	public ReasoningException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public ReasoningException(final Throwable theCause) {
		super(theCause);
	}
}
