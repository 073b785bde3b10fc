/*
 * Option keys, with their defaults, for explaining a query; both are off unless set, and the class
 * holds only these constants and cannot be instantiated.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;

/**
 * Options of query explanations.
 */
public final class ExplainOptions {

	/**
	 * Whether the plan is explained in full, with the estimated cardinalities and the costs of its nodes
	 */
	public static final Option<Boolean> VERBOSE = Option.create("verbose", false);

	/**
	 * Whether the query is run to report the actual results and time of each plan node
	 */
	public static final Option<Boolean> PROFILE = Option.create("profile", false);

	private ExplainOptions() {
		throw new AssertionError();
	}
}
