/*
 * A Guice module that adds the RDF-term filter function classes to the set multibinding of
 * Function, so an injector built with it can supply them together as one Set<Function>. Each line
 * calls Multibinder.newSetBinder again with the same binder and type. Guice merges such calls into
 * a single set, so each repeat only adds one more element. Every class is bound in Singleton
 * scope, which gives one shared instance per injector.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.internal.Id;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

public final class RDFTermFunctions extends AbstractModule {

	@Override
	protected void configure() {
    	// With Singleton scope each class here has one injected instance per injector, so anything
    	// that sets arguments on that instance changes what every holder of it sees; the function
    	// classes offer copy() and argument-taking constructors for separate instances.
    	Multibinder.newSetBinder(binder(), Function.class).addBinding().to(BNodeFunction.class).in(Singleton.class);
    	Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Datatype.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IdentifierMD5.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IRIFunction.class).in(Singleton.class);
    	Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsBNode.class).in(Singleton.class);
    	Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsLiteral.class).in(Singleton.class);
    	Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsNumeric.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsResource.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsIRI.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsStatement.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Lang.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LocalName.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Namespace.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Str.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrDt.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLang.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(STRUUID.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UUIDFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsValid.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ArrayIndex.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Subject.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Predicate.class).in(Singleton.class);
		// Object here resolves to the Object class of this package, not java.lang.Object, because
		// a type in the same package takes precedence over the implicit java.lang import.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Object.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Graph.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(GetStatement.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SplitStatement.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Length.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Nodes.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Any.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(All.class).in(Singleton.class);
		// Id comes from the internal functions package, yet is registered together with this
		// group.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Id.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Reduce.class).in(Singleton.class);
	}
}
