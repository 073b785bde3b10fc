/*
 * Immutable pairing of a chosen index order with the sort type a scan delivers when read in that
 * order. The order is required, a null sort type becomes UNSORTED, and equality covers both parts.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Objects;

/**
 * The index order chosen for a scan together with the sort type the scan delivers when read in
 * that order, see {@link PlanUtil#selectOrder}.
 */
public final class IndexOrderSelection {

	private final IndexOrder mIndexOrder;

	private final SortType mSortType;

	private IndexOrderSelection(final IndexOrder theIndexOrder, final SortType theSortType) {
		// A null order fails here with a NullPointerException.
		mIndexOrder = Objects.requireNonNull(theIndexOrder);
		// Turning null into UNSORTED means getSortType and equals never see null.
		mSortType = theSortType == null ? SortType.UNSORTED : theSortType;
	}

	/**
	 * @param theIndexOrder the chosen order
	 * @param theSortType   the sort type the order delivers; null means unsorted
	 */
	public static IndexOrderSelection of(final IndexOrder theIndexOrder, final SortType theSortType) {
		return new IndexOrderSelection(theIndexOrder, theSortType);
	}

	public IndexOrder getIndexOrder() {
		return mIndexOrder;
	}

	/**
	 * The sort type of the scan read in the chosen order, restricted to the keys the order can
	 * actually deliver sorted.
	 */
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof IndexOrderSelection)) {
			return false;
		}
		final IndexOrderSelection that = (IndexOrderSelection) theObj;
		// Orders are compared by identity and sort types by equals, which never meets a null
		// mSortType.
		return mIndexOrder == that.mIndexOrder && mSortType.equals(that.mSortType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mIndexOrder, mSortType);
	}

	@Override
	public String toString() {
		// Prints the order and the sort type, separated by a space.
		return mIndexOrder + " " + mSortType;
	}
}
