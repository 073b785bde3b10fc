package com.selrobex.drasator.index.mvcc;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

import com.selrobex.mvcc.api.Txn;

/**
 * A cache of a value computed from MVCC data (e.g. the single context of an index): each transaction reads the value
 * written by the newest transaction visible to it.
 *
 * @param <T> the type of the cached values
 */
public interface MvccValueCache<T> {

	/**
	 * @return the value visible to the transaction, or {@code null} if there is none or it is out of date
	 */
	T get(@Nonnull Txn theReadTxn) throws IOException;

	/**
	 * @return the value visible to the transaction, if there is one and it is not out of date
	 */
	@Nonnull
	Optional<T> getOption(@Nonnull Txn theReadTxn) throws IOException;

	/**
	 * Cache the value computed in the transaction
	 */
	void set(@Nonnull Txn theWriteTxn, @Nonnull T theValue) throws IOException;

	/**
	 * Mark the values out of date from the transaction on (it changed the data they are computed from)
	 */
	void markDirtyPoint(@Nonnull Txn theWriteTxn) throws IOException;

	/**
	 * Drop the values no transaction from {@code theMinimumTxn} on can see
	 */
	void vacuum(Txn theMinimumTxn) throws IOException;
}
