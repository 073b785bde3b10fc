/*
 * A lifecycle contract for components started and stopped with the server or database: initialize
 * receives the liveness of the starting process, and close ends it.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.process.Liveness;

/**
 * A component that is initialized when the server (or its database) starts and closed when it stops.
 */
public interface Initializable extends AutoCloseable {

	/**
	 * @param theAlive the liveness of the process initializing the component
	 */
	void initialize(Liveness theAlive) throws Exception;

	@Override
	void close() throws Exception;
}
