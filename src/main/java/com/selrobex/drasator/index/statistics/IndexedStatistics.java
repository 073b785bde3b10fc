/*
 * An immutable pair of a property id and its statistics, holding nothing more; two instances are
 * equal only if they are the same object.
 */
package com.selrobex.drasator.index.statistics;

/**
 * The statistics of a property, as queued by {@link RestrictedStatisticsMap} to find those to evict.
 */
final class IndexedStatistics<T> {

	private final long mProperty;

	private final T mStatistics;

	IndexedStatistics(final long theProperty, final T theStatistics) {
		mProperty = theProperty;
		mStatistics = theStatistics;
	}

	long getProperty() {
		return mProperty;
	}

	T getStatistics() {
		return mStatistics;
	}
}
