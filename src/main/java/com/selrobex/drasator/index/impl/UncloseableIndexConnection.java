/*
 * Hands the connection to the delegating base and overrides only close, which does nothing. Code
 * given this view cannot end a connection its owner still uses.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexConnection;

/**
 * A view of a connection handed to code that must not close it: closing the view leaves the connection open, its
 * owner closes it.
 */
public class UncloseableIndexConnection extends DelegatingIndexConnection {

	public UncloseableIndexConnection(final IndexConnection theConnection) {
		super(theConnection);
	}

	@Override
	public void close() {
		// the connection belongs to the caller that handed it out
	}
}
