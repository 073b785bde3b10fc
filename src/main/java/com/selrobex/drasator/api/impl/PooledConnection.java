/*
 * Wraps a connection with a flag the pool sets and clears around each loan; the flag is volatile,
 * so a change made on one thread is seen by others.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

/**
 * A connection kept in a connection pool. It is activated when the pool hands it out and deactivated when it comes
 * back, which rolls back whatever transaction its user left open.
 */
public final class PooledConnection extends DelegatingConnection {

	private volatile boolean mActive = false;

	public PooledConnection(final Connection theConnection) {
		super(theConnection);
	}

	/**
	 * Mark the connection as handed out by the pool
	 */
	public void activate() {
		mActive = true;
	}

	/**
	 * Mark the connection as back in the pool, rolling back its open transaction
	 */
	public void deactivate() throws DrasatorException {
		// The flag is cleared before the rollback, so it stays cleared even if the rollback
		// throws.
		mActive = false;
		rollback();
	}

	/**
	 * Whether the connection is handed out by the pool
	 */
	public boolean isActive() {
		return mActive;
	}
}
