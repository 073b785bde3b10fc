/*
 * Adds the HTTP search view to the Guice set of ConnectionView bindings. Multibinder merges this
 * entry with the entries other modules add to the same set.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module for binding the search connection to the HTTP based connection.</p>
 *
 */
public final class SearchHttpClientModule extends AbstractModule implements HttpClientModule {
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
				.addBinding().to(HttpSearchConnectionView.class);
	}
}
