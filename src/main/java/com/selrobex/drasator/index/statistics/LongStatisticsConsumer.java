/*
 * A callback that receives each id together with the statistics kept for it.
 */
package com.selrobex.drasator.index.statistics;

/**
 * Receives the statistics kept for an id (a property, an index order ...).
 */
@FunctionalInterface
public interface LongStatisticsConsumer<T> {

	void consume(long theId, T theStatistics);
}
