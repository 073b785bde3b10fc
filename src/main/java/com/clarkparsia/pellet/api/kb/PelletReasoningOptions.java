/*
 * Option keys, with their defaults, for a knowledge base's reasoning; the class cannot be
 * instantiated. By default progress goes to a SilentProgressMonitor and classification is not run
 * eagerly. Rules, complex role inclusions and the EL classifier are all enabled.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Option;

/**
 * Options of a knowledge base's reasoning.
 */
public final class PelletReasoningOptions {

	private PelletReasoningOptions() {
	}

	/**
	 * Reports the progress of classification and realization.
	 */
	public static final Option<ProgressMonitor> PROGRESS_MONITOR = Option.create("PROGRESS_MONITOR", new SilentProgressMonitor());

	/**
	 * Classify as soon as the knowledge base is consistent.
	 */
	public static final Option<Boolean> EAGER_CLASSIFY = Option.create("EAGER_CLASSIFY", false);

	/**
	 * Take SWRL rules into account.
	 */
	public static final Option<Boolean> RULE_REASONING = Option.create("RULE_REASONING", true);

	/**
	 * Take property chains, and the complex role inclusions they need, into account.
	 */
	public static final Option<Boolean> COMPLEX_ROLE_REASONING = Option.create("COMPLEX_ROLE_REASONING", true);

	/**
	 * Classify with the EL classifier when the axioms are in EL.
	 */
	public static final Option<Boolean> USE_EL_CLASSIFIER = Option.create("USE_EL_CLASSIFIER", true);
}
