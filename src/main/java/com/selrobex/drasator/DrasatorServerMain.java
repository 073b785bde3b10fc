/*
 * Starts the server process and leaves it running. The home comes from the first argument or the
 * settings and is published as a system property. A kernel built on that home then serves on the
 * address from the second argument. main returns after registering a shutdown hook that stops the
 * server and then the kernel.
 */
package com.selrobex.drasator;

import com.selrobex.common.protocols.server.Server;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * Starts the server program: the kernel in the home directory, then its HTTP server.
 * <p>
 * Usage: <code>DrasatorServerMain [home] [[host:]port]</code>. Without a home argument the home comes from the
 * settings ({@link Environment#getHome()}); without an address the server listens on every interface at port 5820,
 * where the HTTP client looks by default.
 */
public final class DrasatorServerMain {

	private static final int DEFAULT_PORT = 5820;

	private DrasatorServerMain() {
		throw new AssertionError();
	}

	public static void main(final String[] theArgs) {
		final File aHome = theArgs.length > 0 ? new File(theArgs[0]) : new File(Environment.getHome());
		// what reads the home from the settings (the passwords of services.sdpass, the storage's log) reads this one
		System.setProperty(Environment.HOME_PROPERTY, aHome.getAbsolutePath());
		// A missing second argument becomes the bare default port, so no arguments means port 5820
		// on every interface.
		final InetSocketAddress aAddress = address(theArgs.length > 1 ? theArgs[1] : String.valueOf(DEFAULT_PORT));

		// Built only after the property is set, so code that reads the home while the kernel is
		// built gets this path rather than the fallback.
		final Drasator aDrasator = Drasator.builder().home(aHome).create();
		final Server aServer = aDrasator.newServer().bind(aAddress);

		// on exit (a signal, or the end of a remote shutdown) the server stops and the kernel shuts down
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// The server stops first, so requests stop before the kernel they use shuts down.
			aServer.stop();
			aDrasator.shutdown();
		}, "drasator-exit"));
	}

	/**
	 * The address of <code>host:port</code>, or of every interface for a bare port.
	 */
	static InetSocketAddress address(final String theAddress) {
		// The last colon splits the address, so "localhost:8080" gives host localhost and port
		// 8080, while "::1:8080" keeps "::1" as the host. A non-numeric port throws
		// NumberFormatException.
		final int aColon = theAddress.lastIndexOf(':');
		return aColon < 0
		       ? new InetSocketAddress(Integer.parseInt(theAddress))
		       : new InetSocketAddress(theAddress.substring(0, aColon), Integer.parseInt(theAddress.substring(aColon + 1)));
	}
}
