package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Guice module for binding the {@link HttpBitesConnection documents} connection to the HTTP based connection.
 * </p>
 *
 */
public final class BitesHttpClientModule extends AbstractModule implements HttpClientModule {

	@Override
	protected void configure() {
		// Contributes the documents view to the shared ConnectionView set without replacing views
		// bound by other modules.
		Multibinder.newSetBinder(binder(), ConnectionView.class)
		.addBinding().to(HttpBitesConnectionView.class);
	}
}
