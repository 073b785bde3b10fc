package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module for binding the ICV connection to the HTTP based connection.</p>
 *
 */
public final class ICVHttpClientModule extends AbstractModule implements HttpClientModule {
	@Override
	protected void configure() {
		// Adds the ICV view to the shared ConnectionView set rather than replacing other modules'
		// views.
		Multibinder.newSetBinder(binder(), ConnectionView.class)
				.addBinding().to(ICVHttpConnectionView.class);
	}
}
