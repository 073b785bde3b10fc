/*
 * Contract for a pull-based vectorized operator. A consumer calls next until it returns null, may
 * skip forward on the sort variable or reset to restart under an upper bound, and must close the
 * operator. Closing also closes the arguments unless closeNonRecursively is used instead.
 * forEachRemaining is the standard drain loop over next.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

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
	 * @return the variables this operator binds itself; by default none
	 */
	default Set<Integer> getBoundVars() {
		return Collections.emptySet();
	}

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
		// A bound of Long.MAX_VALUE excludes no value of the sort variable.
		reset(Long.MAX_VALUE);
	}

	/**
	 * Gives all the remaining batches of this operator to the consumer.
	 *
	 * @param theCancelCheck checked before each batch, to stop when the query is cancelled
	 * @param theConsumer    receives the batches
	 * @return the number of solutions (rows) given
	 */
	default int forEachRemaining(final CancelCheck theCancelCheck, final Consumer<SolutionBatch> theConsumer) {
		int aCount = 0;
		SolutionBatch aBatch;
		while (true) {
			// The loop has no exit other than a null batch, so stopping on cancellation rests on
			// check itself, called before every next.
			theCancelCheck.check();
			aBatch = next();
			if (aBatch == null) {
				return aCount;
			}
			// The count is rows, not batches: batches of 1000, 1000 and 250 rows give 2250. It is
			// an int, so a total above Integer.MAX_VALUE rows wraps.
			aCount += aBatch.size();
			// The batch is counted before the consumer sees it, so a consumer that empties it does
			// not change the count.
			theConsumer.accept(aBatch);
		}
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
