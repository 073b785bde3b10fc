package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.net.SocketAddress;

/**
 * Builds a server: its options ({@link ServerOptions}), then the address it is bound to.
 */
public interface ServerBuilder {

	/**
	 * Set all the given options.
	 */
	ServerBuilder setAll(Options theOptions);

	/**
	 * Set one option.
	 */
	<V> ServerBuilder set(Option<V> theOption, V theValue);

	/**
	 * Start the server on the given address.
	 *
	 * @return the running server
	 */
	Server bind(SocketAddress theAddress);
}
