package com.selrobex.drasator.plan;

/**
 * An offset and an optional limit on a sequence of solutions.
 */
public interface Slice {

	/**
	 * @return the number of solutions skipped
	 */
	long getOffset();

	/**
	 * @return the maximum number of solutions; only meaningful when {@link #hasLimit()}
	 */
	long getLimit();

	/**
	 * @return whether there is a limit
	 */
	boolean hasLimit();
}
