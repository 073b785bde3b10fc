package com.selrobex.drasator.plan.aggregates;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice module that registers five aggregate implementations as singletons in a multibound set of
 * Aggregate, so injecting that set yields one shared instance of each. Each newSetBinder call with
 * the same key adds to the same set.
 */
public final class AggregateFunctions extends AbstractModule {

    @Override
   protected void configure() {
       Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(Array.class).in(Singleton.class);
       Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(GMean.class).in(Singleton.class);
       Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(Set.class).in(Singleton.class);
       Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(StdDev.class).in(Singleton.class);
       Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(Variance.class).in(Singleton.class);
    }
}
