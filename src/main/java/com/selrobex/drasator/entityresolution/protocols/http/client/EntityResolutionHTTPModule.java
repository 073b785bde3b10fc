/*
 * Guice module that adds EntityResolutionHttpConnectionView to the set of ConnectionView bindings,
 * so HTTP connections can be viewed as EntityResolutionConnection.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * HTTP client-side module.
 * Binds connection proxy for {@link com.selrobex.drasator.enityresolution.api.EntityResolutionConnection}
 */
public class EntityResolutionHTTPModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        // A set binder lets this view sit beside the views other modules contribute.
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(EntityResolutionHttpConnectionView.class);
    }
}
