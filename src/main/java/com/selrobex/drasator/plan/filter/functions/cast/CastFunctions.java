/*
 * Guice module that adds cast functions to the Set<Function> multibinding, a set that other
 * modules can also contribute to. Whatever injects that set receives these casts with the rest.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Registration of cast functions
 */
public final class CastFunctions extends AbstractModule {

    @Override
    protected void configure() {
        // Multibinder.newSetBinder with this binder and Function type joins the one shared set for
        // Function rather than creating a separate one.
        final Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);
        // Singleton scope makes the injector build each cast once and hand that same instance to
        // every consumer of the set.
        aFunctionBinder.addBinding().to(StringCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(BooleanCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(IntegerCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(FloatCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(DoubleCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(DecimalCast.class).in(Singleton.class);

        aFunctionBinder.addBinding().to(LongCast.class).in(Singleton.class);

        aFunctionBinder.addBinding().to(DateTimeStampCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(DateTimeCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(XsdDateCast.class).in(Singleton.class);
        aFunctionBinder.addBinding().to(XsdTimeCast.class).in(Singleton.class);
    }
}
