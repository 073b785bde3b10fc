package com.selrobex.common.protocols.server;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;

import java.net.SocketAddress;

/**
 * Creates the servers of the program; a module binds the implementation.
 */
public interface ServerFactory {

	/**
	 * Create and start a server on the given address.
	 *
	 * @param theAddress the address to listen on
	 * @param theOptions the options of the server ({@link ServerOptions})
	 * @param theMetrics the registry the server reports its metrics to
	 * @return the running server
	 */
	Server createServer(SocketAddress theAddress, Options theOptions, MetricRegistry theMetrics);
}
