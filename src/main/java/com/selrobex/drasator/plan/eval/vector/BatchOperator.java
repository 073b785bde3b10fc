package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;

import java.util.Set;

/**
 * A vectorized query operator: it gives its solutions in batches of rows, column by column.
 */
public interface BatchOperator extends AutoCloseable {

	void accept(BatchOperatorVisitor theVisitor);

	/**
	 * @return the context of the batch operators of the query
	 */
	BatchOpContext getContext();

	/**
	 * @return the variables of the solutions of this operator
	 */
	Set<Integer> getVars();

	/**
	 * @return the variables this operator binds itself
	 */
	Set<Integer> getBoundVars();

	SortType getSortType();

	/**
	 * @return the next batch of solutions, or null when there are no more
	 */
	SolutionBatch next();

	/**
	 * Skips the solutions whose value of the (sort) variable is below the given value.
	 *
	 * @param theVariable the variable the solutions are sorted by
	 * @param theValue    the value to skip to
	 * @return false if there is no solution left
	 */
	boolean skip(int theVariable, long theValue);

	/**
	 * Starts the solutions over, up to the given bound of the sort variable ({@link Long#MAX_VALUE} for no bound).
	 *
	 * @param theInclusiveBound the largest value of the sort variable to give
	 */
	void reset(long theInclusiveBound);

	/**
	 * Starts the solutions over, without bound.
	 */
	default void reset() {
		reset(Long.MAX_VALUE);
	}

	/**
	 * @return the memory used by this operator
	 */
	default OperatorMemoryMetrics getMemoryMetrics() {
		return OperatorMemoryMetrics.EMPTY;
	}

	/**
	 * Closes this operator but not its arguments.
	 */
	default void closeNonRecursively() {
	}

	@Override
	void close();
}
