package com.selrobex.drasator.plan.eval.operator;

/**
 * A distinct solutions filter.
 */
@SuppressWarnings("rawtypes") public interface DistinctSolutionsFilter extends AutoCloseable {
	/**
	 * Add the provided solution to the set of distinct values.
	 *
	 * @return <code>true</code> if there there distinct solution was added.  Otherwise, <code>false</code> is returned for a duplicate solution.
	 */
	boolean addIfAbsent(Solution theSolution) throws OperatorException;

	/**
	 * Reset/clear the state, but does not release any resources.
	 */
	void reset();

	/**
	 * Releases any resources.
	 */
	void dispose();

	/**
	 * Closing releases resources through dispose; call reset instead to clear state and keep
	 * resources.
	 */
	@Override
	default void close() {
		dispose();
	}

	/**
	 * Defaults to an unconditional reset.
	 */
	default void mayReset() {
		reset();
	}

	/**
	 * A dummy filter which never reports a solution as added.
	 */
	DistinctSolutionsFilter DUMMY = new Dummy();

	/**
	 * addIfAbsent always returns false; reset and dispose do nothing.
	 */
	final class Dummy implements DistinctSolutionsFilter {

		@Override
		public boolean addIfAbsent(Solution theSolution) throws OperatorException {
			return false;
		}

		@Override
		public void dispose() {}

		@Override
		public void reset() {}
	}
}
