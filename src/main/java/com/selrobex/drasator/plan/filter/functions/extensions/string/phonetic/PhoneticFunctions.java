package com.selrobex.drasator.plan.filter.functions.extensions.string.phonetic;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Implements extension function for phonetic encoding of strings using the algorithms provided by the {@link
 * org.apache.commons.codec.language} package, including:
 * </p>
 * <ul>
 * <li>{@link Caverphone2}</li>
 * <li>{@link ColognePhonetic}</li>
 * <li>{@link DaitchMokotoffSoundex}</li>
 * <li>{@link DoubleMetaphone}</li>
 * <li>{@link Metaphone}</li>
 * <li>{@link Nysiis}</li>
 * <li>{@link RefinedSoundex}</li>
 * <li>{@link Soundex}</li>
 * </ul>
 */
public final class PhoneticFunctions extends AbstractModule {

	/**
	 * @see AbstractModule#configure()
	 */
	@Override
	protected void configure() {

		// Each newSetBinder call for Function targets the same set, so every line adds one more
		// function. A new phonetic function needs its own line here. Singleton scope gives one
		// instance per injector, built through the protected no-argument constructor. copy() still
		// creates separate instances.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Caverphone2.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ColognePhonetic.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DaitchMokotoffSoundex.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DoubleMetaphone.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Metaphone.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Nysiis.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(RefinedSoundex.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Soundex.class).in(Singleton.class);
	}
}
