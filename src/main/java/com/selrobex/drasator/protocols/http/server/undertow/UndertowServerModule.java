/*
 * Installs the Undertow-backed factory as the program's ServerFactory and publishes, under the
 * name "server.options", the fixed set of security, SSL, CORS and access-log options the server
 * builder reads from settings. The set is immutable and bound as an instance, so every injection
 * point sees the same options.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.Option;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.logging.LogOptions;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.TypeLiteral;
import shadow.com.google.inject.google.inject.name.Names;

/**
 * Binds the HTTP server of the program: an Undertow server serving the kernel's databases and administration at
 * the paths the HTTP client calls.
 */
public final class UndertowServerModule extends AbstractDrasatorModule {

	/**
	 * Runs once when the module is installed; the set is built with the raw Option type, hence the
	 * suppressed rawtypes warning.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void configure() {
		// One factory for the whole injector, so every server is created with the same injector
		// and kernel provider.
		bind(ServerFactory.class).to(UndertowServerFactory.class).in(Singleton.class);

		// the server options the server builder takes from the settings of the home unless set on the builder
		bind(new TypeLiteral<Set<Option>>() {}).annotatedWith(Names.named("server.options"))
		                                       .toInstance(ImmutableSet.<Option>of(ServerOptions.SECURITY_DISABLED,
		                                                                           ServerOptions.SSL_ENABLED,
		                                                                           ServerOptions.SSL_REQUIRED,
		                                                                           ServerOptions.SSL_CERT_REQUIRED,
		                                                                           ServerOptions.CORS_ENABLED,
		                                                                           LogOptions.LOG_ACCESS,
		                                                                           LogOptions.LOG_ACCESS_TYPE,
		                                                                           LogOptions.LOG_ACCESS_FILE,
		                                                                           LogOptions.LOG_ACCESS_FLUSH));
	}
}
