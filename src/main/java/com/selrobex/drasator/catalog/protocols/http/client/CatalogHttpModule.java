/*
 * Guice module that adds HttpCatalogAdminConnectionView to the set of AdminConnectionView
 * bindings. Because it uses a Multibinder, other modules can add their own views to the same set
 * without clashing.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public class CatalogHttpModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpCatalogAdminConnectionView.class);
    }
}
