/*
 * Bundles the update streams for one merged update with a cancellation check that the merge can
 * poll.
 */
package com.selrobex.drasator.index;

import java.util.List;
import java.util.function.BooleanSupplier;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The update streams merged into one index update by {@link IndexUpdaters#update(IndexUpdater, IndexUpdates, java.util.Comparator)};
 * where streams hold equal elements the later stream's update function wins.
 */
public final class IndexUpdates<T> {

	private final List<IndexUpdate<T>> mUpdates;

	private final BooleanSupplier mCancelled;

	public IndexUpdates(final List<IndexUpdate<T>> theUpdates, final BooleanSupplier theCancelled) {
		// Copied into an immutable list, so later changes to the caller's list have no effect; a
		// null element makes the copy fail.
		mUpdates = ImmutableList.copyOf(theUpdates);
		mCancelled = theCancelled;
	}

	public List<IndexUpdate<T>> getUpdates() {
		return mUpdates;
	}

	public boolean areCancelled() {
		return mCancelled.getAsBoolean();
	}
}
