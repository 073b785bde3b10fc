/*
 * Guice module that adds the GraphQL HTTP connection view to the shared set of ConnectionView
 * bindings, alongside any views added by other modules.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class GraphQLHttpClientModule extends AbstractModule implements HttpClientModule {

	@Override
	protected void configure() {
		Multibinder<ConnectionView> aCVB =
	            Multibinder.newSetBinder(binder(), ConnectionView.class);
        aCVB.addBinding().to(GraphQLHttpConnectionView.class);
	}
}
