package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Bindings for Operator objects which must be used in a guice enabled manner.  Basically you only use the operators from here to access all the other individual operators.
 */
public final class OperatorModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singletons: every injection within one injector shares one translator and one solution
        // factory.
        bind(Translator.class).to(DefaultTranslator.class).in(Singleton.class);
        bind(SolutionFactory.class).to(LeanSolutionFactory.class).in(Singleton.class);
    }
}
