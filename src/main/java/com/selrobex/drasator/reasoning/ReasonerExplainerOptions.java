/*
 * Holds only option keys and their defaults: one proof is searched with no time limit, named
 * graphs are not computed, proofs are not merged, and only the local graphs are used.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * The options of an explanation, read by the {@link ReasonerExplainer}.
 */
public final class ReasonerExplainerOptions {

	/**
	 * The largest number of proofs to compute
	 */
	public static final Option<Integer> COUNT_LIMIT = Option.create("explain.count.limit", 1);

	/**
	 * The time in milliseconds after which no more proofs are searched
	 */
	public static final Option<Long> TIME_LIMIT_MS = Option.create("explain.time.limit", Long.MAX_VALUE);

	/**
	 * Whether the named graphs of the asserted statements of the proofs are computed
	 */
	public static final Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explain.named.graphs", false);

	/**
	 * Whether proofs of the same expression are merged into one proof with alternates
	 */
	public static final Option<Boolean> MERGE_EXPLANATIONS = Option.create("explain.merge", false);

	/**
	 * The graphs whose data is used to explain
	 */
	public static final Option<Collection<IRI>> ACTIVE_GRAPHS = Option.create("explain.active.graphs", ContextSets.LOCAL);

	/**
	 * Private and throwing, so the class is never instantiated, not even by reflection.
	 */
	private ReasonerExplainerOptions() {
		throw new AssertionError();
	}
}
