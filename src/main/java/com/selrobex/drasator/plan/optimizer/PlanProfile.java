/*
 * Profiles are predicates over optimizers. The constants and custom profiles are all Named
 * instances that differ only in their set of disabled names and in whether optional optimizers are
 * dropped. GENERAL and SIMPLE are built alike and enable the same optimizers, so callers tell them
 * apart only by identity.
 */
package com.selrobex.drasator.plan.optimizer;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The kind of a plan, which tells the optimizers run on it: all of them ({@link #GENERAL}), the minimal set for
 * simple plans ({@link #SIMPLE}), those of a plan query that runs as written ({@link #PLAN}), or all but those turned
 * off by hints ({@link #custom(Set)}). Any other profile is a test of the optimizers to run, e.g. a lambda narrowing
 * another profile; {@link OptimizationPipeline#forProfile} recognizes {@link #GENERAL} and {@link #SIMPLE} by identity.
 */
@FunctionalInterface
public interface PlanProfile {

	PlanProfile GENERAL = new Named("GENERAL", ImmutableSet.of(), false);

	PlanProfile SIMPLE = new Named("SIMPLE", ImmutableSet.of(), false);

	/**
	 * A plan given as text is run as written: the optional optimizers, which would rewrite it, are not run.
	 */
	PlanProfile PLAN = new Named("PLAN", ImmutableSet.of(), true);

	/**
	 * @param theOptimizer an optimizer
	 * @return whether the optimizer is run for plans of this profile
	 */
	boolean isOptimizerEnabled(PlanNodeOptimizer theOptimizer);

	/**
	 * @param theDisabled the names of the optimizers turned off (case is ignored)
	 * @return the profile running all the optimizers but the given ones
	 */
	static PlanProfile custom(final Set<String> theDisabled) {
		// Names are lower-cased once here, and isOptimizerEnabled lower-cases the optimizer's
		// name, both with the default locale. So a hint naming Path.Limit turns off the optimizer
		// named path.limit.
		return new Named("CUSTOM",
		                 theDisabled.stream().map(String::toLowerCase).collect(ImmutableSet.toImmutableSet()),
		                 false);
	}

	/**
	 * The profiles above: optimizers are turned off by name, and optionally all the
	 * {@link OptionalOptimizer optional} ones.
	 */
	final class Named implements PlanProfile {

		private final String mName;

		/**
		 * The names (in lower case) of the optimizers turned off.
		 */
		private final Set<String> mDisabled;

		private final boolean mDisableOptional;

		/**
		 * Private, so instances come only from the constants and custom, and mDisabled always
		 * holds lower-case names.
		 */
		private Named(final String theName, final Set<String> theDisabled, final boolean theDisableOptional) {
			mName = theName;
			mDisabled = theDisabled;
			mDisableOptional = theDisableOptional;
		}

		@Override
		public boolean isOptimizerEnabled(final PlanNodeOptimizer theOptimizer) {
			// Checked on the runtime class. OptionalOptimizer has runtime retention but is not
			// inherited, so a subclass of an annotated optimizer counts as optional only if it
			// carries the annotation itself.
			if (mDisableOptional && theOptimizer.getClass().isAnnotationPresent(OptionalOptimizer.class)) {
				return false;
			}

			return !mDisabled.contains(theOptimizer.name().toLowerCase());
		}

		@Override
		public String toString() {
			// For example GENERAL, or CUSTOM[path.limit] when names are disabled.
			return mDisabled.isEmpty() ? mName : mName + mDisabled;
		}
	}
}
