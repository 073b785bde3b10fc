/*
 * A read computation that is handed an accessor; it may throw any exception, which its runner has
 * to handle.
 */
package com.selrobex.drasator.index;

/**
 * A computation over an index accessor, run inside a transaction by {@link IndexUtils#doInTx(Index, IndexReadingTask)}.
 *
 * @param <T> the result
 * @param <A> the accessor the computation reads from
 */
@FunctionalInterface
public interface IndexReadingTask<T, A extends IndexAccessor> {

	T compute(A theAccessor) throws Exception;
}
