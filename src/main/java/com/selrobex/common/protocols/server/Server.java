/*
 * Represents a started server that reports its address and running state. stop doubles as close,
 * so try-with-resources stops the server.
 */
package com.selrobex.common.protocols.server;

import java.net.SocketAddress;

/**
 * A running server, bound to its address by {@link ServerBuilder#bind(SocketAddress)}.
 */
public interface Server extends AutoCloseable {

	/**
	 * @return the address the server listens on
	 */
	SocketAddress getAddress();

	/**
	 * @return whether the server is (still) running
	 */
	boolean isRunning();

	/**
	 * Stop the server: it stops listening and frees its threads. Stopping a stopped server does nothing.
	 */
	void stop();

	/**
	 * Same as {@link #stop()}.
	 */
	@Override
	default void close() {
		stop();
	}
}
