/*
 * Registers the escape functions with Guice. configure adds one entry per class to the set
 * multibinder keyed by Function, so a consumer that injects Set<Function> receives every one of
 * them. Each call to Multibinder.newSetBinder with the same binder and type contributes to the
 * same set, so the nine calls add to one another rather than replacing earlier ones.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string.escape;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class EscapeFunctions extends AbstractModule {
    @Override
    protected void configure() {
        // Singleton scope makes the injector create each class once and supply that same instance
        // wherever the set is injected.
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Csv.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(EcmaScript.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Html3.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Html4.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Java.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Json.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Xml10.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Xml11.class)
                .in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                .addBinding()
                .to(Xsi.class)
                .in(Singleton.class);
    }
}
