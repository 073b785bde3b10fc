package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.drasator.AbstractDrasatorModule;

import shadow.com.google.inject.google.inject.Singleton;

/**
 * Binds the HTTP server of the program: an Undertow server serving the kernel's databases and administration at
 * the paths the HTTP client calls.
 */
public final class UndertowServerModule extends AbstractDrasatorModule {

	@Override
	protected void configure() {
		bind(ServerFactory.class).to(UndertowServerFactory.class).in(Singleton.class);
	}
}
