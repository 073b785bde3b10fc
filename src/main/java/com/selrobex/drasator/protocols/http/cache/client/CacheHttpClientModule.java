/*
 * Adds HttpCacheAdminConnectionView to the Guice multibound set of AdminConnectionView, so this
 * module contributes one element to a set that other modules can also add to.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * CacheHttpClientModule defines admin views for the Drasator cache.
 *
 */
public class CacheHttpClientModule extends AbstractModule implements HttpClientModule {

	@Override
	protected void configure() {

		Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpCacheAdminConnectionView.class);
	}
}
