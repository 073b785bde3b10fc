/*
 * Stands in for a value cache that caches nothing: one shared, stateless instance answers every
 * read with a miss and ignores every write, dirty mark and vacuum, so callers always recompute the
 * value.
 */
package com.selrobex.drasator.index.mvcc;

import java.util.Optional;

import javax.annotation.Nonnull;

import com.selrobex.mvcc.api.Txn;

/**
 * A {@link MvccValueCache} that keeps nothing: every read is a miss.
 */
public final class DisabledMvccValueCache<T> implements MvccValueCache<T> {

	@SuppressWarnings("rawtypes")
	private static final DisabledMvccValueCache INSTANCE = new DisabledMvccValueCache();

	private DisabledMvccValueCache() {
	}

	/**
	 * The unchecked cast holds for any T, since the instance never stores or returns a value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> MvccValueCache<T> get() {
		return INSTANCE;
	}

	@Override
	public T get(@Nonnull final Txn theReadTxn) {
		return null;
	}

	@Nonnull
	@Override
	public Optional<T> getOption(@Nonnull final Txn theReadTxn) {
		return Optional.empty();
	}

	@Override
	public void set(@Nonnull final Txn theWriteTxn, @Nonnull final T theValue) {
	}

	@Override
	public void markDirtyPoint(@Nonnull final Txn theWriteTxn) {
	}

	@Override
	public void vacuum(final Txn theMinimumTxn) {
	}
}
