package com.selrobex.drasator;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.util.ServiceLoaders;

import java.io.File;
import java.util.Collections;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ClassToInstanceMap;
import shadow.com.google.common.google.common.collect.MutableClassToInstanceMap;
import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.name.Names;
import shadow.com.google.inject.google.inject.util.Modules;

/**
 * Utility to find drasator {@link shadow.com.google.inject.google.inject.Module}s.
 *
 *
 * @see DrasatorModule
 */
final class DrasatorModules {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorModules.class);

	private DrasatorModules() {
		// Static utilities only. Throwing also blocks instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Returns all the {@link com.selrobex.drasator.DrasatorModule}s found on the classpath in by {@link java.util.ServiceLoader}.
	 * <p/>
	 * <ol>
	 * <li>The modules should be available in the META-INF/services/com.selrobex.drasator.DrasatorModule
	 * <li>There should be an empty constructor available.
	 * </ol>
	 *
	 * @return default {@link com.selrobex.drasator.DrasatorModule}s
	 */
	public static Iterable<? extends shadow.com.google.inject.google.inject.Module > all() {
		// Accepts every module found by the ServiceLoader.
		return all(theValue -> true);
	}


	/**
	 * Returns all the {@link com.selrobex.drasator.DrasatorModule}s found on the classpath, in by {@link java.util.ServiceLoader}, that match the given predicate filter.
	 * <p/>
	 * <ol>
	 * <li>The modules should be available in the META-INF/services/com.selrobex.drasator.DrasatorModule
	 * <li>There should be an empty constructor available.
	 * </ol>
	 * <p/>
	 * All the {@link OverrideModule}s found are installed at the end as overrides on the other modules.
	 *
	 * @param thePredicate a filter
	 *
	 * @return the {@link com.selrobex.drasator.DrasatorModule}s
	 */
	public static Iterable<? extends shadow.com.google.inject.google.inject.Module > all(final Predicate<DrasatorModule> thePredicate) {
		// The maps are keyed by class, so if a class is listed twice only the instance seen last
		// is kept.
		final ClassToInstanceMap<DrasatorModule> aModules = MutableClassToInstanceMap.create();
		final ClassToInstanceMap<DrasatorModule> aOverrides = MutableClassToInstanceMap.create();

		for (DrasatorModule aModule : ServiceLoaders.instancesOf(DrasatorModule.class)) {
			if (!thePredicate.test(aModule)) {
				LOGGER.debug("Skipping disabled module: {}", aModule.getClass());
				continue;
			}

			LOGGER.debug("Will load module: {}", aModule.getClass());

			// Only modules whose runtime class carries @OverrideModule become overrides. All
			// others are regular modules.
			if (aModule.getClass().getAnnotation(OverrideModule.class) == null) {
				aModules.put(aModule.getClass(), aModule);
			}
			else {
				aOverrides.put(aModule.getClass(), aModule);
			}
		}

		// Without overrides, the regular modules are returned as separate entries.
		if (aOverrides.isEmpty()) {
			return aModules.values();
		}
		else {
			// With overrides, everything is folded into one module. Override bindings replace
			// matching regular bindings instead of clashing as duplicates.
			return Collections.singleton(Modules.override(aModules.values()).with(aOverrides.values()));
		}
	}

	public static shadow.com.google.inject.google.inject.Module  homeModule(final File theHome) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				// DrasatorLicense's constructor injects this binding under the name "drasator.home".
				bind(File.class).annotatedWith(Names.named("drasator.home"))
								.toInstance(theHome);
			}
		};
	}

	public static shadow.com.google.inject.google.inject.Module  homeModule(final File theHome, final DrasatorConfiguration theConfig) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				bind(File.class).annotatedWith(Names.named("drasator.home"))
								.toInstance(theHome);
				// Binds one fixed configuration instance in addition to the home directory.
				bind(DrasatorConfiguration.class).toInstance(theConfig);
			}
		};
	}
}
