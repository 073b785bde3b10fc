package com.selrobex.drasator.index;

/**
 * Which aggregate (counting) indexes a database keeps besides its ternary indexes; see
 * {@link IndexStrategy#fromOptions(AggregateIndexes)}.
 */
public enum AggregateIndexes {
	/**
	 * No aggregate indexes
	 */
	Off,
	/**
	 * Binary, unary and context counts
	 */
	On,
	/**
	 * The reduced set of counts by context
	 */
	Context
}
