package com.selrobex.drasator.plan.optimizer;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The kind of a plan, which tells the optimizers run on it: all of them ({@link #GENERAL}), the minimal set for
 * simple plans ({@link #SIMPLE}), those of a plan query that runs as written ({@link #PLAN}), or all but those turned
 * off by hints ({@link #custom(Set)}).
 */
public final class PlanProfile {

	public static final PlanProfile GENERAL = new PlanProfile("GENERAL", ImmutableSet.of(), false);

	public static final PlanProfile SIMPLE = new PlanProfile("SIMPLE", ImmutableSet.of(), false);

	/**
	 * A plan given as text is run as written: the optional optimizers, which would rewrite it, are not run.
	 */
	public static final PlanProfile PLAN = new PlanProfile("PLAN", ImmutableSet.of(), true);

	private final String mName;

	/**
	 * The names (in lower case) of the optimizers turned off.
	 */
	private final Set<String> mDisabled;

	private final boolean mDisableOptional;

	private PlanProfile(final String theName, final Set<String> theDisabled, final boolean theDisableOptional) {
		mName = theName;
		mDisabled = theDisabled;
		mDisableOptional = theDisableOptional;
	}

	/**
	 * @param theDisabled the names of the optimizers turned off (case is ignored)
	 * @return the profile running all the optimizers but the given ones
	 */
	public static PlanProfile custom(final Set<String> theDisabled) {
		return new PlanProfile("CUSTOM",
		                       theDisabled.stream().map(String::toLowerCase).collect(ImmutableSet.toImmutableSet()),
		                       false);
	}

	/**
	 * @param theOptimizer an optimizer
	 * @return whether the optimizer is run for plans of this profile
	 */
	public boolean isOptimizerEnabled(final PlanNodeOptimizer theOptimizer) {
		if (mDisableOptional && theOptimizer.getClass().isAnnotationPresent(OptionalOptimizer.class)) {
			return false;
		}

		return !mDisabled.contains(theOptimizer.name().toLowerCase());
	}

	@Override
	public String toString() {
		return mDisabled.isEmpty() ? mName : mName + mDisabled;
	}
}
