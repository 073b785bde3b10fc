/*
 * Registers gauges on a BackUpdatingGaugeSet.Builder that turn a NativeDatabaseStatistics snapshot
 * into metric values, with names built by MetricsNaming. Every method takes the builder, adds
 * gauges as functions of that snapshot and returns the same builder, so the methods can be chained
 * or called in any order on one builder. No statistics are read while registering: each lambda
 * only runs when the gauge set evaluates it. Two methods read one index directly, either the
 * ternary index or the index chosen by a TernaryOrder and level, while addNativeMetrics folds the
 * values of every index a predicate accepts into one number per metric.
 */
package com.drasator.common.metrics;

import com.selrobex.drasator.metrics.MetricsNaming.Index;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.drasator.starrocks.metrics.NativeIndexStatistics;

import java.util.function.Predicate;

import static com.selrobex.drasator.metrics.MetricsNaming.Database.numFiles;
import static com.selrobex.drasator.metrics.MetricsNaming.Index.backgroundErrors;
import static com.selrobex.drasator.metrics.MetricsNaming.Index.numKeys;
import static com.drasator.starrocks.metrics.NativeDatabaseStatistics.IndexType.TERNARY;

/**
 * Holds only static registration helpers and no state, so the same helpers can be applied to
 * several builders or database names.
 */
public class NativeMetrics {
	/**
	 * Registers database-wide totals: file count, background errors and the key count of the ternary index.
	 */
	public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> totalNativeMetrics(String dbName,
																						   BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder) {
		// File count and background errors come from the database-level getters, but the key count
		// is read from the ternary index alone rather than summed over other index types, so keys
		// held in another index would not appear in this gauge. The two index-scoped names receive
		// null as their type name.
		sourceBuilder.addGauge(numFiles(dbName), NativeDatabaseStatistics::getTotalFileCount)
					 .addGauge(backgroundErrors(dbName, null), NativeDatabaseStatistics::getBackgroundErrors)
					 .addGauge(numKeys(dbName, null),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getNumKeys());
		// Returns the builder it was given so callers can keep chaining.
		return sourceBuilder;
	}

	/**
	 * Registers the gauges for the ternary index alone.
	 */
	public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> ternaryMetric(String theDbName,
																					   String typeName,
																					   BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder) {
		// Every gauge in this method reads getIndexStatistics(TERNARY); typeName only changes the
		// metric names, so passing a different type name still reports the ternary index. This
		// first chain registers ten gauges: file counts, running and pending flushes and
		// compactions, live data size, keys, errors, table-reader memory and level count.
		sourceBuilder.addGauge(Index.numFiles(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getTotalFileCount())
					 .addGauge(Index.runningFlushCount(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getNumRunningFlushes())
					 .addGauge(Index.runningCompactionCount(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getNumRunningCompactions())
					 .addGauge(Index.liveDataSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getLiveDataSize())
					 .addGauge(Index.numKeys(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getNumKeys())
					 .addGauge(Index.backgroundErrors(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getBackgroundErrors())
					 .addGauge(Index.pendingCompactions(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getPendingCompactionCount())
					 .addGauge(Index.pendingFlushes(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getPendingMemtableFlushCount())
					 .addGauge(Index.tableReaderMemory(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getEstimatedTableReaderMemory())
					 .addGauge(Index.numLevels(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getNumLevels());
		// The next ten gauges read the memtable part of the ternary statistics. The chain is split
		// into separate statements only for grouping, and each statement adds to the same builder,
		// so the registration order is the order written here.
		sourceBuilder.addGauge(Index.immutableMemtableCount(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getNumImmutableMemtables())
					 .addGauge(Index.totalMemtableSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getTotalMemtableSize())
					 .addGauge(Index.totalUnpinnedMemtableSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
							   				 .getMemtableStats()
											 .getTotalUnpinnedMemtableSize())
					 .addGauge(Index.totalPinnedMemtableSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getTotalPinnedMemtableSize())
					 .addGauge(Index.totalActiveMemtableSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getTotalActiveMemtableSize())
					 .addGauge(Index.totalImmutableMemtableSize(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getTotalImmutableMemtableSize())
					 .addGauge(Index.immutableMemtableEntries(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getNumEntriesImmutableMemtables())
					 .addGauge(Index.activeMemtableEntries(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getNumEntriesActiveMemtable())
					 .addGauge(Index.memtableStalls(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getCompactionStallCount())
					 .addGauge(Index.memtableSlowdowns(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getMemtableStats()
											 .getSlowdownCount());


		// The first eight compaction gauges read stop and slowdown counters directly from
		// getCompactionStats(), and the remaining eleven read the aggregated totalMetrics() view.
		// Because only one index is involved, each value is passed through as reported, whereas
		// addNativeMetrics applies sum, max or average to the same names.
		sourceBuilder.addGauge(Index.totalStalls(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getTotalStops())
					 .addGauge(Index.totalSlowdowns(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getTotalSlowdowns())
					 .addGauge(Index.stallsPendingCompaction(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getStopsPendingCompaction())
					 .addGauge(Index.slowdownsPendingCompaction(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getSlowdownsPendingCompaction())
					 .addGauge(Index.l0Slowdowns(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getL0Slowdowns())
					 .addGauge(Index.l0Stalls(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getL0Stops())
					 .addGauge(Index.l0SlowdownsWithCompaction(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getL0SlowdownsWithCompaction())
					 .addGauge(Index.l0StallsWithCompaction(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .getL0StopsWithCompaction())
					 .addGauge(Index.numFilesCompacting(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getNumFilesCompacting())
					 .addGauge(Index.completedCompactions(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getNumCompactions())
					 .addGauge(Index.compactionBytesRead(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getRead())
					 .addGauge(Index.compactionBytesWritten(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getWritten())
					 .addGauge(Index.compactionReadThroughput(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getReadThroughput())
					 .addGauge(Index.compactionWriteThroughput(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getWriteThroughput())
					 .addGauge(Index.writeAmplification(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getWriteAmplification())
					 .addGauge(Index.totalCompactionTime(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getTotalCompactionTime())
					 .addGauge(Index.avgCompactionTime(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getTotalCompactionTime())
					 .addGauge(Index.keysCompacted(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getKeysInput())
					 .addGauge(Index.keysDropped(theDbName, typeName),
			 				   stats -> stats.getIndexStatistics(TERNARY)
											 .getCompactionStats()
											 .totalMetrics()
											 .getKeysDropped());


		// Memory usage comes from the index-level getter rather than being summed from the
		// memtable and table-reader gauges above.
		sourceBuilder.addGauge(Index.totalMemoryUsage(theDbName, typeName),
							   stats -> stats.getIndexStatistics(TERNARY)
											 .getTotalMemoryUsage());
		// At this point 40 gauges are registered, with the same names in the same order as
		// addNativeMetrics, so calling both with the same database and type name on one builder
		// would register each name twice.
		return sourceBuilder;
	}

	/**
	 * Registers three gauges for one index at one level: file count, live data size and entry
	 * count. The index is picked by the TernaryOrder rather than by IndexType, and its enum name()
	 * goes into the metric name next to the fixed type string "ternary" and the level number, so
	 * calling this for two orders at level 0 gives two sets of names that differ only in the order
	 * part. The level is not checked here; it is passed to level(level) each time a gauge is read.
	 */
	public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> addLevelMetrics(String theDbName,
																						 TernaryOrder order,
																						 int level,
																						 BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder) {

		// Each gauge is a function of the whole statistics object, so getIndexStatistics(order)
		// and level(level) are looked up again on every read rather than captured at registration.
		sourceBuilder.addGauge(Index.Level.files(theDbName, "ternary", order.name(), level),
							   stats -> stats.getIndexStatistics(order)
											 .level(level).fileCount);
		sourceBuilder.addGauge(Index.Level.liveDataSize(theDbName, "ternary", order.name(), level),
							   stats -> stats.getIndexStatistics(order)
											 .level(level).liveDataSize);
		// The gauge named numKeys reads the level's numEntries field.
		sourceBuilder.addGauge(Index.Level.numKeys(theDbName, "ternary", order.name(), level),
							   stats -> stats.getIndexStatistics(order)
											 .level(level).numEntries);
		return sourceBuilder;
	}

	/**
	 * Registers the same 40 metric names as ternaryMetric, but each value is folded from every
	 * per-index statistics entry that typeFilter accepts, so the predicate decides which indexes a
	 * combined metric covers. The filter is applied inside each lambda, so it runs on every read
	 * rather than once at registration. With two accepted indexes holding 3 and 5 levels,
	 * numLevels reads 5, because it takes the max rather than the sum of 8. With no accepted
	 * index, every sum is 0 and every max or average falls back to 0 through orElse(0).
	 */
	public static BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> addNativeMetrics(String theDbName,
																						   String typeName,
																						   BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> sourceBuilder,
																						   Predicate<NativeDatabaseStatistics.IndexType> typeFilter) {
		// Aggregates over every index accepted by the filter; most values are summed, a few use max or average
		sourceBuilder.addGauge(Index.numFiles(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getTotalFileCount)
											 .sum())
					 .addGauge(Index.runningFlushCount(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getNumRunningFlushes)
											 .sum())
					 .addGauge(Index.runningCompactionCount(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getNumRunningCompactions)
											 .sum())
					 .addGauge(Index.liveDataSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getLiveDataSize)
											 .sum())
					 .addGauge(Index.numKeys(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getNumKeys)
											 .sum())
					 .addGauge(Index.backgroundErrors(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getBackgroundErrors)
											 .sum())
					 .addGauge(Index.pendingCompactions(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getPendingCompactionCount)
											 .sum())
					 .addGauge(Index.pendingFlushes(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getPendingMemtableFlushCount)
											 .sum())
					 .addGauge(Index.tableReaderMemory(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getEstimatedTableReaderMemory)
											 .sum())
					 .addGauge(Index.numLevels(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getNumLevels)
											 .max()
											 .orElse(0));
		// Memtable values are summed as longs across accepted indexes. For example, active
		// memtable sizes of 4 MB and 6 MB give a totalActiveMemtableSize of 10 MB, and stall and
		// slowdown counts add the same way.
		sourceBuilder.addGauge(Index.immutableMemtableCount(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getNumImmutableMemtables())
											 .sum())
					 .addGauge(Index.totalMemtableSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getTotalMemtableSize())
											 .sum())
					 .addGauge(Index.totalUnpinnedMemtableSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getTotalUnpinnedMemtableSize())
											 .sum())
					 .addGauge(Index.totalPinnedMemtableSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getTotalPinnedMemtableSize())
											 .sum())
					 .addGauge(Index.totalActiveMemtableSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getTotalActiveMemtableSize())
											 .sum())
					 .addGauge(Index.totalImmutableMemtableSize(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getTotalImmutableMemtableSize())
											 .sum())
					 .addGauge(Index.immutableMemtableEntries(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getNumEntriesImmutableMemtables())
											 .sum())
					 .addGauge(Index.activeMemtableEntries(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
											 						  .getNumEntriesActiveMemtable())
											 .sum())
					 .addGauge(Index.memtableStalls(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getCompactionStallCount())
											 .sum())
					 .addGauge(Index.memtableSlowdowns(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getMemtableStats()
																							  .getSlowdownCount())
											 .sum());

		// Compaction values use different folds. Counters and byte totals are summed. Read and
		// write throughput are mapped to long and averaged as double, so 100 and 300 give 200.0.
		// Write amplification takes the max as a double, so 1.5 and 2.5 give 2.5. Total compaction
		// time is summed, while avgCompactionTime averages the same per-index total, so 10 and 30
		// give 40 and 20. keysCompacted and keysDropped are averaged as well, so 1000 and 3000
		// input keys report 2000 rather than 4000.
		sourceBuilder.addGauge(Index.totalStalls(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getTotalStops())
											 .sum())
					 .addGauge(Index.totalSlowdowns(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getTotalSlowdowns())
											 .sum())
					 .addGauge(Index.stallsPendingCompaction(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getStopsPendingCompaction())
											 .sum())
					 .addGauge(Index.slowdownsPendingCompaction(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getSlowdownsPendingCompaction())
											 .sum())
					 .addGauge(Index.l0Slowdowns(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getL0Slowdowns())
											 .sum())
					 .addGauge(Index.l0Stalls(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getL0Stops())
											 .sum())
					 .addGauge(Index.l0SlowdownsWithCompaction(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getL0SlowdownsWithCompaction())
											 .sum())
					 .addGauge(Index.l0StallsWithCompaction(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .getL0StopsWithCompaction())
											 .sum())
					 .addGauge(Index.numFilesCompacting(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getNumFilesCompacting())
											 .sum())
					 .addGauge(Index.completedCompactions(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getNumCompactions())
											 .sum())
					 .addGauge(Index.compactionBytesRead(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getRead())
											 .sum())
					 .addGauge(Index.compactionBytesWritten(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getWritten())
											 .sum())
					 .addGauge(Index.compactionReadThroughput(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getReadThroughput())
											 .average()
											 .orElse(0))
					 .addGauge(Index.compactionWriteThroughput(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getWriteThroughput())
											 .average()
											 .orElse(0))
					 .addGauge(Index.writeAmplification(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToDouble(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getWriteAmplification())
											 .max()
											 .orElse(0))
					 .addGauge(Index.totalCompactionTime(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToDouble(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getTotalCompactionTime())
											 .sum())
					 .addGauge(Index.avgCompactionTime(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToDouble(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getTotalCompactionTime())
											 .average()
											 .orElse(0))
					 .addGauge(Index.keysCompacted(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToDouble(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getKeysInput())
											 .average()
											 .orElse(0))
					 .addGauge(Index.keysDropped(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToDouble(value -> value.getCompactionStats()
																							  .totalMetrics()
																							  .getKeysDropped())
											 .average()
											 .orElse(0));

		// Memory usage is summed as a long over the accepted indexes, which makes it the last of
		// the 40 gauges.
		sourceBuilder.addGauge(Index.totalMemoryUsage(theDbName, typeName),
							   stats -> stats.filter(typeFilter)
											 .mapToLong(NativeIndexStatistics::getTotalMemoryUsage)
											 .sum());
		// Returns the same builder for chaining.
		return sourceBuilder;
	}
}
