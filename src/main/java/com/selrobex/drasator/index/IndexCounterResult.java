/*
 * Holds, in final fields set once by the constructor, the three sorted count arrays from one
 * counting pass; any of them may be null when that kind was not requested, so callers check before
 * use.
 */
package com.selrobex.drasator.index;

/**
 * The in-memory counts computed by {@link IndexCounters#countAll}; a count not asked for is {@code null}.
 */
public final class IndexCounterResult {

	private final SortedArray<BinaryCount> mBinaryCounts;

	private final SortedArray<UnaryCount> mUnaryCounts;

	private final SortedArray<ContextCount> mContextCounts;

	/**
	 * Stores the three arrays as given, with no copying and no null checks.
	 */
	public IndexCounterResult(final SortedArray<BinaryCount> theBinaryCounts, final SortedArray<UnaryCount> theUnaryCounts,
	                          final SortedArray<ContextCount> theContextCounts) {
		mBinaryCounts = theBinaryCounts;
		mUnaryCounts = theUnaryCounts;
		mContextCounts = theContextCounts;
	}

	public SortedArray<BinaryCount> getBinaryCounts() {
		return mBinaryCounts;
	}

	public SortedArray<UnaryCount> getUnaryCounts() {
		return mUnaryCounts;
	}

	public SortedArray<ContextCount> getContextCounts() {
		return mContextCounts;
	}
}
