package com.selrobex.drasator.protocols.http.server.undertow;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.Kernel;

import java.net.SocketAddress;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * Creates the Undertow servers of the kernel.
 */
final class UndertowServerFactory implements ServerFactory {

	private final Provider<Kernel> mKernel;

	@Inject
	UndertowServerFactory(final Provider<Kernel> theKernel) {
		mKernel = theKernel;
	}

	@Override
	public Server createServer(final SocketAddress theAddress, final Options theOptions, final MetricRegistry theMetrics) {
		final UndertowServer aServer = new UndertowServer(mKernel.get(), theAddress, theOptions, theMetrics);
		aServer.start();
		return aServer;
	}
}
