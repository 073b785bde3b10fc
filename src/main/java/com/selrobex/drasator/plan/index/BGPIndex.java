package com.selrobex.drasator.plan.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

/**
 * The materialized solutions of a basic graph pattern, identified by the pattern's
 * {@link Signature}, kept so that later occurrences of the same pattern in a plan read them instead
 * of scanning the indexes again.
 */
public interface BGPIndex extends AutoCloseable {

	/**
	 * The signature of the pattern whose solutions are held.
	 */
	Signature getSignature();

	/**
	 * The variable the solutions are sorted on.
	 */
	int getSort();

	/**
	 * The length of the solutions (number of bindings each holds).
	 */
	int getLength();

	/**
	 * The number of solutions held.
	 */
	long size();

	/**
	 * Iterates over the solutions in sort order. The caller must close the iterator.
	 */
	@MustBeClosed
	CloseableIterator<Solution> iterator();

	/**
	 * Releases the storage of the index; iterators obtained before must not be used afterwards.
	 */
	@Override
	void close();
}
