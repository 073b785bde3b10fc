/*
 * Adds HttpReasoningConnectionView to a Guice multibinder set of ConnectionView bindings, so it
 * sits alongside views that other modules add to the same set.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Sets up the Guice module for the HTTP client reasoning implementation
 *
 */
public final class ReasoningHttpClientModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(HttpReasoningConnectionView.class);
    }
}
