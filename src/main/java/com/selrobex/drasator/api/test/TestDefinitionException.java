/*
 * Signals a bad test definition, or tests that could not be created, as a DrasatorException, so
 * code catching that type also catches this one.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.drasator.DrasatorException;

/**
 * A test definition is invalid or tests could not be created.
 */
public class TestDefinitionException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public TestDefinitionException(final String theMessage) {
		super(theMessage);
	}
}
