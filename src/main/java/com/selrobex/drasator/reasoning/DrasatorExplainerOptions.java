package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;

import java.util.concurrent.TimeUnit;

/**
 * Utilities for working with explainer options.
 */
@Deprecated
public class DrasatorExplainerOptions {
	/**
	 * Static utility class. The constructor throws, so even a reflective instantiation fails.
	 */
	private DrasatorExplainerOptions() {
		throw new AssertionError();
	}

	/**
	 * Configures the explainer from the provided set of options, which can be built using {@link ReasonerExplainerOptions}
	 * <p>
	 * Returns the modified {@code Explainer} for chaining convenience (but modifies it in place).
	 * </p>
	 *
	 * @param theExplainer the explainer
	 * @param theOptions   the additional options to apply to this operation
	 * @return a {@code Explainer} configured from the provided options
	 */
	public static DrasatorExplainer configure(final DrasatorExplainer theExplainer, final Options theOptions) {

		// Count and time limits are always applied from the options, and the time value is read as
		// milliseconds.
		theExplainer.countLimit(theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT));
		theExplainer.timeLimit(theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS), TimeUnit.MILLISECONDS);

		// These options can only switch merging and named-graph computation on, never off.
		if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
			theExplainer.mergeExplanations();
		}

		if (theOptions.is(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
			theExplainer.computeNamedGraphs();
		}

		theExplainer.activeGraphs(theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS));

		return theExplainer;
	}
}
