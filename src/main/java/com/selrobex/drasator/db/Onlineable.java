/*
 * A contract for switching a component between online and offline: online takes the liveness of
 * the caller, offline may wait for open connections and then abort them, and getState reports the
 * current state.
 */
package com.selrobex.drasator.db;

import java.util.concurrent.TimeUnit;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.Liveness;

/**
 * Something that can be taken offline (no connections) and brought back online.
 */
public interface Onlineable {

	void online(Liveness theAlive) throws DrasatorException;

	/**
	 * @param theTimeout how long to wait for the open connections to finish
	 * @param theAbort   whether to abort the open connections after the time out
	 */
	void offline(long theTimeout, TimeUnit theUnit, boolean theAbort) throws DrasatorException;

	ConnectableState getState();
}
