/*
 * Guice module that adds the HTTP virtual graph admin connection view and admin compute view to
 * the set of AdminConnectionView bindings.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class VirtualGraphHttpModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        // newSetBinder contributes to one shared set, so other modules can add views to the same
        // set.
        Multibinder<AdminConnectionView> aCVB = Multibinder.newSetBinder(binder(), AdminConnectionView.class);

        aCVB.addBinding().to(HttpVirtualGraphAdminConnectionView.class);
        aCVB.addBinding().to(HttpVirtualGraphAdminComputeView.class);
    }
}
