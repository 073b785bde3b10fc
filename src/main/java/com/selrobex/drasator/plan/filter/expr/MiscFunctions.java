/*
 * Registers five expression types as Function implementations in a Guice multibinder set, so that
 * other modules can add to the same injected Set of functions.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice configuration for non standard but commonly used expressions/functions.
 */
public final class MiscFunctions extends AbstractModule {
	@Override
	protected void configure() {
		Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);
		
		// Singleton scope means each of these types is created once per injector, and that one
		// instance is shared by every user of the set.
		aFunctionBinder.addBinding().to(Bound.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(Coalesce.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(If.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(In.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(SameTerm.class).in(Singleton.class);
	}
}
