/*
 * Guice module that binds JoinOrderOptimizer to HeuristicJoinOrderOptimizer. A single injector is
 * created when the class initializes, and getJoinOrderOptimizer asks it for an instance on every
 * call.
 */
package com.selrobex.drasator.plan.optimizer;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Guice;
import shadow.com.google.inject.google.inject.Injector;

final class OptimizerModule extends AbstractModule {

    private OptimizerModule() {}

    @Override
    protected void configure() {
        bind(JoinOrderOptimizer.class).to(HeuristicJoinOrderOptimizer.class);
    }

    private static Injector injector = Guice.createInjector(new OptimizerModule());

    static JoinOrderOptimizer getJoinOrderOptimizer() {
        return injector.getInstance(JoinOrderOptimizer.class);
    }
}
