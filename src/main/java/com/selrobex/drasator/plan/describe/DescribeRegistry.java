/*
 * Maps lower-cased DESCRIBE strategy names to suppliers, filled once in the static initializer.
 * The three built-in strategies are registered as single shared instances, so every lookup of
 * their names returns the same object. Classes found by ClassServiceLoader are instantiated once
 * just to read their name, then a fresh instance is created on each lookup. Guava's
 * ImmutableMap.Builder.build rejects duplicate keys, so two strategies with the same lower-cased
 * name make class initialization fail.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanException;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * <p>Registry for the different strategies available to calculate a DESCRIBE query.</p>
 */
public final class DescribeRegistry {
	private static final Logger LOGGER = LoggerFactory.getLogger(DescribeRegistry.class);

	private static final ImmutableMap<String, Supplier<? extends DescribeStrategy>> STRATEGIES;

	static {
		ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> aBuilder = ImmutableMap.builder();

		// Built-in strategies are registered before discovered classes.
		register(new DefaultDescribeStrategy(), aBuilder);
		register(new BiDirectionalDescribeStrategy(), aBuilder);
		register(new CBDDescribeStrategy(), aBuilder);
		ClassServiceLoader.classesOf(DescribeStrategy.class)
			.forEach(theClass -> register(theClass, aBuilder));

		STRATEGIES = aBuilder.build();
	}

	private static void register(DescribeStrategy theStrategy, ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> theBuilder) {
		// Keys are lower-cased here and in get, which makes lookup case-insensitive: "CBD" finds
		// the "cbd" entry.
		theBuilder.put(theStrategy.getName().toLowerCase(), () -> theStrategy);
	}

	private static void register(Class<? extends DescribeStrategy> theClass, ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> theBuilder) {
		try {
			// This instance exists only to read the name. Each lookup later builds its own
			// instance through instanceOf.
			DescribeStrategy aStrategy = theClass.newInstance();
			theBuilder.put(aStrategy.getName().toLowerCase(), () -> instanceOf(theClass));
		}
		catch (InstantiationException | IllegalAccessException e) {
			// A class that cannot be instantiated is logged and skipped, so lookups of its name
			// fail later as unrecognized.
			LOGGER.error("Unable to instantiate the DESCRIBE strategy for class {}, it will be unavailable for queries", theClass.getCanonicalName(), e);
		}
	}

	/**
	 * Reflective failures at lookup time surface as an unchecked DrasatorException.
	 */
	private static DescribeStrategy instanceOf(Class<? extends DescribeStrategy> theClass) {
		try {
			return theClass.newInstance();
		}
		catch (InstantiationException | IllegalAccessException e) {
			throw new DrasatorException(e);
		}
	}

	public static DescribeStrategy get(String theName) {
		// Null and empty names are rejected with IllegalArgumentException before the map is
		// consulted.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(theName), "DESCRIBE strategy name should not be the empty string");

		Supplier<? extends DescribeStrategy> aStrategy = STRATEGIES.get(theName.toLowerCase());
		if (aStrategy == null) {
			// Unknown names raise PlanException rather than returning null.
			throw new PlanException("Unrecognized DESCRIBE strategy " + theName + ", probably the class hasn't been registered");
		}

		return aStrategy.get();
	}
}
