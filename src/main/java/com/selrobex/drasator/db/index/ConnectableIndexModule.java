/*
 * Adds ConnectableIndexFactory as a singleton entry in the Guice set binding of ConnectableFactory
 * implementations, so it is injected alongside any other factories bound into that set.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.ConnectableFactory;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class ConnectableIndexModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                .addBinding()
                .to(ConnectableIndexFactory.class)
                .in(Singleton.class);
    }

}
