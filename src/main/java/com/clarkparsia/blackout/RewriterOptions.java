package com.clarkparsia.blackout;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Options for the rewriting process.
 * </p>
 *
 */
public final class RewriterOptions {

	/**
	 * Maximum number of milliseconds that the whole clausification can take, default 5 minutes
	 */
	public static final Option<Long> CLAUSIFICATION_TIMEOUT = Option.create("CLAUSIFICATION_TIMEOUT",
																			TimeUnit.MINUTES.toMillis(5));

	/**
	 * Maximum number of milliseconds that the saturation process can take, default: 5 minutes
	 */
	public static final Option<Long> SATURATION_TIMEOUT = Option.create("SATURATION_TIMEOUT",
																		TimeUnit.MINUTES.toMillis(5));

	/**
	 * Maximum number of milliseconds that the unfolding process can take, default: 1 seconds
	 */
	public static final Option<Long> UNFOLDING_TIMEOUT = Option.create("UNFOLDING_TIMEOUT",
																		TimeUnit.SECONDS.toMillis(1));
	
	/**
	 * Maximum number of milliseconds that the condensation process can take, default: 5 minutes
	 */
	public static final Option<Long> CONDENSATION_TIMEOUT = Option.create("CONDENSATION_TIMEOUT",
																		TimeUnit.MINUTES.toMillis(5));
	
	/**
	 * Apply condensation optimization, default: true
	 */
    public static final Option<Boolean> CONDENSATION_OPTIMIZATION = Option.create("CONDENSATION_OPTIMIZATION", true);
	
	/**
	 * Maximum number of intensional predicates in a conjunctive query to consider, if the predicates are more, no unfolding occurs. Default to
	 * infinity (i.e., Integer.MAX_VALUE)
	 */
	public static final Option<Integer> MAX_NUMBER_OF_PREDICATES_TO_UNFOLD = Option.create("MAX_NUMBER_OF_PREDICATES_TO_UNFOLD",
																						Integer.MAX_VALUE);

	/**
	 * Apply dependency graph optimization, default: true
	 */
	public static final Option<Boolean> DEPENDENCY_GRAPH_OPTIMIZATION = Option.create("DEPENDENCY_GRAPH_OPTIMIZATION", true);

	/**
	 * Apply to remove empty EDB optimization, default: true
	 */
	public static final Option<Boolean> EMPTY_EDBS_OPTIMIZATION = Option.create("EMPTY_EDBS_OPTIMIZATION", true);

	/**
	 * Remove redundant atoms in conjunctive queries, default: true
	 */
	public static final Option<Boolean> REDUNDANT_ATOMS_OPTIMIZATION = Option.create("REDUNDANT_ATOMS_OPTIMIZATION",
																					true);

	/**
	 * Apply query subsumption optimization, default: true
	 */
	public static final Option<Boolean> QUERY_SUBSUMPTION_OPTIMIZATION = Option.create("QUERY_SUBSUMPTION_OPTIMIZATION",
																						true);

	/**
	 * Sort the result, default: true
	 */
	public static final Option<Boolean> SORT_RESULT = Option.create("SORT_RESULT", true);

	/**
	 * Revert if the unfolding is not completed, default: true
	 */
	public static final Option<Boolean> REVERT_IF_UNFOLDING_NOT_COMPLETED = Option.create("REVERT_IF_UNFOLDING_NOT_COMPLETED",
																						true);

	
	/**
	 * The default options (empty)
	 */
    public static final Options DEFAULT = Options.empty();
	

	/**
	 * Constants only, never instantiated. Timeouts are Long milliseconds: five minutes is 300000
	 * and one second is 1000. Integer.MAX_VALUE as the predicate limit means unfolding is in
	 * practice never skipped for size. DEFAULT sets no option, so each option's declared default
	 * is what applies.
	 */
	private RewriterOptions() {
	}	
	
}
