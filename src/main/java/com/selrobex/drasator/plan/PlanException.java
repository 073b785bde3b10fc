/*
 * Unchecked exception, an IllegalArgumentException, for a plan that cannot be built or changed as
 * asked.
 */
package com.selrobex.drasator.plan;

/**
 * A query plan cannot be built (or changed) as asked.
 */
public class PlanException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public PlanException(final String theMessage) {
		super(theMessage);
	}

	public PlanException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
