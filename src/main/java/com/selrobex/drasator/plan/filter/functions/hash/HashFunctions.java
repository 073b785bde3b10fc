/*
 * Guice module that adds seven hash functions to the multibound set of Function, each bound in
 * singleton scope so one instance per injector serves every lookup.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Guice module for the Hash functions
 */
public final class HashFunctions extends AbstractModule {
	@Override
	protected void configure() {
		// Each newSetBinder call for Function.class returns the same set binder, so these bindings
		// join Function bindings made by other modules instead of replacing them.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MD5.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA1.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA256.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA384.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA512.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Murmur3HashFunction.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(XxHashFunction.class).in(Singleton.class);
	}
}
