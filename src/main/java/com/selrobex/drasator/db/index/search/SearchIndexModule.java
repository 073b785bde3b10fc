/*
 * Adds two bindings to Guice multibinder sets: the search index factory joins the
 * ConnectableFactory set and TextMatchService joins the Service set, each as a singleton.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.plan.eval.service.Service;

import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice module of the full-text index of databases and of the fts:textMatch service that searches it.
 */
public class SearchIndexModule extends AbstractDrasatorModule {

	@Override
	protected void configure() {
		// Set binders let other modules add their own factories next to this one.
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
		           .addBinding()
		           .to(ConnectableSearchIndexFactory.class)
		           .in(Singleton.class);

		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(TextMatchService.class).in(Singleton.class);
	}
}
