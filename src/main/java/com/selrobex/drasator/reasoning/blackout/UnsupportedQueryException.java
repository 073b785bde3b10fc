/*
 * A checked exception that carries only a message and no cause; being package-private, it is
 * handled within this package.
 */
package com.selrobex.drasator.reasoning.blackout;

/**
 * A query (or part of one) that cannot be rewritten for reasoning; its patterns are then evaluated
 * without reasoning.
 */
final class UnsupportedQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	UnsupportedQueryException(final String theMessage) {
		super(theMessage);
	}
}
