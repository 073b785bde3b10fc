/*
 * Extends IOException, so it passes through every method here that declares IOException without
 * needing its own throws clause.
 */
package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * Thrown when a transaction writes what a concurrent transaction has written as well.
 */
public class WriteConflictException extends IOException {

	private static final long serialVersionUID = 1L;

	public WriteConflictException(final String theMessage) {
		super(theMessage);
	}
}
