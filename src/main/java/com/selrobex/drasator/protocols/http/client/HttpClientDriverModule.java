/*
 * Registers the HTTP driver with Guice: configure installs every HttpClientModule that
 * ServiceLoaders finds, then adds HttpDriver to the multibound set of Driver bindings, so it sits
 * alongside other drivers rather than replacing them.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class HttpClientDriverModule extends AbstractModule implements DriverModule {

	@Override
	protected void configure() {
		ServiceLoaders.instancesOf(HttpClientModule.class).forEach(this::install);
		Multibinder.newSetBinder(binder(), Driver.class)//
		           .addBinding()//
		           .to(HttpDriver.class);
	}
}
