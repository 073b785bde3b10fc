/*
 * A memberless marker type for database-wide object statistics, with one shared anonymous empty
 * instance.
 */
package com.selrobex.drasator.index.statistics;

/**
 * Statistics of the objects of a database as a whole; none are computed yet, the persisted values are zero.
 */
public interface ObjectStatistics {

	ObjectStatistics EMPTY = new ObjectStatistics() {
	};

	static ObjectStatistics empty() {
		return EMPTY;
	}
}
