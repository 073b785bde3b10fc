package com.drasator.starrocks.index;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.UniformReservoir;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Measure the lineage lengths in a Ternary Index
 *
 */
public class TernaryLineageDiagnostics {

    /**
     * Raw number of raw spow tuples
     */
    private final long numRawTuples;

    /**
     * Number of raw tuples that could be deleted
     */
    private final long deletableTuples;


    /**
     * Min, max, mean and variance are exact over every row; the deciles come from a sample.
     */
    private final LengthStats lineageLengthStats;

    /**
     * Create a TernaryLineageDiagnostics
     * @param numRawTuples
     * @param deletableTuples
     * @param lineageLengthStats
     */
    private TernaryLineageDiagnostics(final long numRawTuples, final long deletableTuples, final LengthStats lineageLengthStats) {
        this.numRawTuples = numRawTuples;
        this.deletableTuples = deletableTuples;
        this.lineageLengthStats = lineageLengthStats;
    }


    public long numRawTuples() {
        return numRawTuples;
    }

    public long deletableTuples() {
        return deletableTuples;
    }

    public long minLineageLength() {
        return lineageLengthStats.min();
    }

    public long maxLineageLength() {
        return lineageLengthStats.max();
    }

    public double avgLineageLength() {
        return lineageLengthStats.average();
    }

    public double stdDevLineageLength() {
        return lineageLengthStats.stdDev();
    }

    public long[] lineageLengthDeciles() { return lineageLengthStats.deciles(); }

    /**
     * One full scan of the index dump; mat is the transaction id that each row's last lineage
     * entry is compared against.
     */
    public static TernaryLineageDiagnostics compute(final long mat,
                                                    final NativeTernaryIndex index,
                                                    final int sampleSize) throws IOException {
        return new Collector(mat, index, sampleSize).process();
    }

    public static class Collector {

        private final long mat;

        private final NativeTernaryIndex index;

        private long numRawTuples;

        private long tuplesThatCouldBeDeleted;

        private LengthStats lineageLengthStats;

        public Collector(final long mat, final NativeTernaryIndex index, int sampleSize) {
            this.mat = mat;
            this.index = index;
            lineageLengthStats = new LengthStats(sampleSize);
        }

        public TernaryLineageDiagnostics process() throws IOException {
            final NativeReaderOptions nro = new NativeReaderOptions();
            // Caching is turned off for this one-off full scan.
            nro.setUseCache(false);
            final NativeTernaryIndexDumpReader reader = index.databaseDump(nro);
            try {
                while (reader.hasNext()) {
                    final NativeTernaryIndexDumpReader.TernaryRow tr = reader.next();
                    numRawTuples += 1;
                    final ByteBuffer lineageBuffer = tr.getLineage();
                    lineageBuffer.mark();
                    // Each lineage entry is an 8-byte transaction id, e.g. a 24-byte buffer holds
                    // 3.
                    final int numLineages = lineageBuffer.limit() / 8;
                    lineageLengthStats.update(numLineages);
                    // Jumps to the last entry, which needs at least 8 bytes; a shorter lineage
                    // gives a negative position and an IllegalArgumentException.
                    lineageBuffer.position(lineageBuffer.limit() - 8);
                    final long lastTxnId = lineageBuffer.getLong();
                    // The last txn is before the mat and has the high bit set, so the tuple could be deleted.
                    if (lastTxnId < mat && (lastTxnId & 0x8000000000000000L) != 0) {
                        tuplesThatCouldBeDeleted += 1;
                    }
                }
            } finally {
                // Runs even when reading throws, so the native reader is always disposed.
                reader.dispose();
            }


            // Totals build up in fields, so a second process() call on the same Collector adds to
            // the first call's counts.
            return new TernaryLineageDiagnostics(numRawTuples, tuplesThatCouldBeDeleted, lineageLengthStats);
        }

        private long[] parseBuffer(final ByteBuffer theLineageBuffer) {
            final long arr[] = new long[theLineageBuffer.remaining() / 8];
            int pos = 0;
            while (theLineageBuffer.remaining() > 0) {
                arr[pos] = theLineageBuffer.getLong();
                pos++;
            }
            return arr;
        }
    }

    /**
     * Maintain length stats
     */
    private static class LengthStats {
        private final int sampleSize;
        private double avgLength = 0;
        private double varLength = 0;
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;
        /**
         * The uniform reservoir keeps at most sampleSize values, so deciles are estimates once
         * more rows than that arrive.
         */
        private final Histogram lengthSample;

        public LengthStats(final int sampleSize) {
            this.sampleSize = sampleSize;
            lengthSample = new Histogram(new UniformReservoir(sampleSize));
        }

        /**
         * With no updates, min() stays Long.MAX_VALUE, max() stays Long.MIN_VALUE and stdDev() is
         * NaN (0/0).
         */
        void update(final int length) {
            if (length < min) {
                min = length;
            }
            if (length > max) {
                max = length;
            }

            // The histogram is updated before the mean, so getCount() below already includes this
            // length.
            lengthSample.update(length);

            // We have to be careful here since varLength param is being updated while we use it.
            // We need it at the last count value after it was updated, so for the new variance calc we need to use
            // the new avg. To accomplish this we add the old value of the variance with the 2nd half of the formula
            // but we need the current value of variance first so we calculate a new avg first.
            final double newAvg = avgLength + (length - avgLength) / lengthSample.getCount();
            // Example for lengths 2 then 4: after 2, avg 2 and var 0; after 4, newAvg is 3 and
            // newVar is 0 + 2*1 = 2, so stdDev is sqrt(2/2) = 1.
            final double newVar = varLength + (length - avgLength) * (length - newAvg);
            avgLength = newAvg;
            varLength = newVar;
        }

        long min() {
            return min;
        }

        long max() {
            return max;
        }

        double average() {
            return avgLength;
        }

        /**
         * Population standard deviation: the sum of squared deviations is divided by the count,
         * not the count minus one.
         */
        double stdDev() {
            return Math.sqrt(varLength / lengthSample.getCount());
        }

        long [] deciles() {
            final long deciles[] = new long[10];
            int p = 0;
            // Adding 0.1 in floating point gives 0.30000000000000004 and so on, and the ninth sum
            // is 0.9999999999999999, so ten quantiles are taken, the last just below 1.0.
            for (double decile = 0.1; decile < 1.0; p++) {
                deciles[p] = (long) lengthSample.getSnapshot().getValue(decile);
                decile += 0.1;
            }
            return deciles;
        }

    }
}
