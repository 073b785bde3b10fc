/*
 * Builds native database statistics with one ternary index from a hand-filled compaction buffer,
 * and reads two of its values back through the gauges that ternaryMetric registers.
 */
package com.drasator.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import com.codahale.metrics.Gauge;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.drasator.starrocks.metrics.NativeIndexStatistics;
import com.selrobex.drasator.metrics.MetricsNaming.Index;

import org.junit.jupiter.api.Test;

/**
 * The gauges of a database's native statistics, read from a compaction struct given here.
 */
public class NativeMetricsTest {

	@Test
	public void completedCompactionsOfTheTernaryIndex() {
		// the summed level figures: 2 files being compacted, 7 compactions done
		final ByteBuffer aStruct = ByteBuffer.allocate(NativeIndexStatistics.Builder.compactionNativeSize());
		// Absolute puts write the second and third long slots and leave the buffer's position at
		// zero, so parsing starts at its beginning; the first slot stays zero.
		aStruct.putLong(Long.BYTES, 2).putLong(2 * Long.BYTES, 7);
		final NativeDatabaseStatistics aStats = new NativeDatabaseStatistics.Builder()
			.put(NativeDatabaseStatistics.IndexType.TERNARY, new NativeIndexStatistics.Builder().parseCompactionMetrics(aStruct))
			.build();

		final BackUpdatingGaugeSet<NativeDatabaseStatistics> aGauges = NativeMetrics.ternaryMetric("db", "ternary", new BackUpdatingGaugeSet.Builder<>())
		                                                                            .reloadWith(() -> aStats)
		                                                                            .build();

		// The gauges are found under the names that Index builds from the same database and index
		// names passed to ternaryMetric.
		assertEquals(2L, ((Gauge<?>) aGauges.getMetrics().get(Index.numFilesCompacting("db", "ternary"))).getValue());
		assertEquals(7L, ((Gauge<?>) aGauges.getMetrics().get(Index.completedCompactions("db", "ternary"))).getValue());
	}
}
