/*
 * A Guice module that adds each string function class to the multibound set of Function. Every
 * call to Multibinder.newSetBinder with this binder and Function.class contributes to the same
 * Set<Function>, and other modules can add to that set as well. Each binding is scoped as a
 * Singleton, so wherever the set is injected, one instance of each class is shared.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 *
 * Functions having to do with operations on strings
 *
 *
 */
public final class StringFunctions extends AbstractModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Concat.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Contains.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ContainsIgnoreCase.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EncodeForURI.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EndsWith.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EqualsIgnoreCase.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Escape.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LangMatches.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LowerCase.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(NormalizeSpace.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Regex.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Replace.class).in(Singleton.class);

		// SourceFieldFunction is registered like the others, even though evaluating it throws.
		// Only its getSourceFieldName is usable.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SourceFieldFunction.class).in(Singleton.class);

        // Split extends AbstractExpression rather than AbstractFunction, yet it is added under the
        // same Function key. The set therefore holds both kinds of implementation.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Split.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StartsWith.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrAfter.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrBefore.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLen.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Substring.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Translate.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UpperCase.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TemplateFunction.class).in(Singleton.class);
 	}
}
