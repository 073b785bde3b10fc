/*
 * Builds and starts the HTTP server for the ServerFactory contract, assembling its endpoint
 * handlers from whatever the injector has bound. Optional parts are found with getExistingBinding,
 * which returns null instead of failing when nothing is bound. So the virtual graph and cache
 * endpoints are passed to the server as null when their modules are not installed, while entity
 * resolution and the service descriptions are always required.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.cache.CacheManager;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.vega.DataSourceQueryService;

import java.net.SocketAddress;
import java.util.Set;

import shadow.com.google.inject.google.inject.Binding;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Injector;
import shadow.com.google.inject.google.inject.Key;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.TypeLiteral;

/**
 * Creates the Undertow servers of the kernel.
 */
final class UndertowServerFactory implements ServerFactory {

	/**
	 * Resolved through the provider each time a server is created, not when the factory is
	 * injected.
	 */
	private final Provider<Kernel> mKernel;

	private final Injector mInjector;

	@Inject
	UndertowServerFactory(final Provider<Kernel> theKernel, final Injector theInjector) {
		mKernel = theKernel;
		mInjector = theInjector;
	}

	@Override
	public Server createServer(final SocketAddress theAddress, final Options theOptions, final MetricRegistry theMetrics) {
		// virtual graphs are administered when their module is enabled
		final Binding<VirtualGraphRegistry> aVirtualGraphs = mInjector.getExistingBinding(Key.get(VirtualGraphRegistry.class));
		// Null when no VirtualGraphRegistry is bound; the server then receives no virtual graph
		// endpoints.
		final VirtualEndpoints aVirtual = aVirtualGraphs == null
		                                  ? null
		                                  : new VirtualEndpoints(mKernel.get(), aVirtualGraphs.getProvider().get(), mInjector.getInstance(DataSourceQueryService.class));
		// Always created; its registry argument is null without the virtual graph module.
		final EntityResolutionEndpoint aEntityResolution = new EntityResolutionEndpoint(mKernel.get(), mInjector.getInstance(ExternalCompute.class),
		                                                                                aVirtualGraphs == null ? null : aVirtualGraphs.getProvider().get());
		// A TypeLiteral key is needed because a generic Set type cannot be named by a class
		// literal.
		final Set<ServiceDescription> aDescriptions = mInjector.getInstance(Key.get(new TypeLiteral<Set<ServiceDescription>>() {}));
		final Binding<CacheManager> aCaches = mInjector.getExistingBinding(Key.get(CacheManager.class));
		final CacheEndpoints aCache = aCaches == null ? null : new CacheEndpoints(aCaches.getProvider().get());
		final UndertowServer aServer = new UndertowServer(mKernel.get(), aDescriptions, aVirtual, aEntityResolution, aCache, theAddress, theOptions, theMetrics);
		// Started before returning, so callers always get a running server.
		aServer.start();
		return aServer;
	}
}
