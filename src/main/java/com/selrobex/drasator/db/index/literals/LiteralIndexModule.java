/*
 * Binds the literal index components when the configuration enables the literal index. It
 * registers the index's meta properties, adds a singleton connectable factory to the shared
 * factory set, and picks the array-based builder factory as the index factory.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;

import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice module for literal index components.
 *
 */
public class LiteralIndexModule extends AbstractDrasatorModule {

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        return theConfiguration.get(DrasatorConfiguration.LITERAL_INDEX_ENABLED);
    }

    @Override
    protected void configure() {
        MetaProperties.register(LiteralIndexOptions.class);

        // The set binding lets several modules contribute ConnectableFactory instances; this one
        // adds the literal index factory, scoped as a singleton.
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                   .addBinding()
                   .to(ConnectableLiteralIndexFactory.class)
                   .in(Singleton.class);

        bind(LiteralIndex.LiteralIndexFactory.class).to(ArrayLiteralIndex.ArrayIndexBuilderFactory.class);
    }
}
