package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import shadow.com.google.common.google.common.math.DoubleMath;
import shadow.com.google.common.google.common.math.IntMath;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * An implementation of count min sketch where the count min sketch is just used to store the counts
 * of the elements.
 */
public class CountMedianMinSketch implements ApproximateLongMultiset {

    /**
     * Width is ceil(2 / EPSILON): 1/512 gives 1024 counters per row.
     */
    static final double EPSILON = 1.0 / 512;

    /**
     * Probability of exceeding EPSILON
     */
    static final double DELTA   = 1.0 / (1 << 4);



    /**
     * A fixed seed makes every default sketch draw the same hash coefficients, which merge needs
     * because it adds counters cell by cell.
     */
    private static final long DEFAULT_SEED = 0L;

    private long                     mSize           = 0;

    private int[][]                  mCounters;

    private Hashers.LinearLongHasher[] mHashers;

    /**
     * Stays -1 until finish or read sets it.
     */
    long                       mDistinct       = -1;

    /**
     * Estimated background count that finish subtracts from every counter.
     */
    int                        mNoise          = 0;

    /**
     * A frequency threshold: estimated counts at or below it are treated as low-frequency values
     * and may be replaced by the caller-provided default when counting.
     */
    private long                     mFreqThreshold  = 0;

    /**
     * Create a new CountMedianMinSketch with the default epsilon and
     * delta settings
     */
    public static CountMedianMinSketch createDefault() {
        return new CountMedianMinSketch(EPSILON, DELTA);
    }

    /**
     * Create an empty CountMedianMinSketch, to be filled later
     * by {@link #read(ByteReader)}
     */
    public static CountMedianMinSketch createEmpty() {
        return new CountMedianMinSketch();
    }

    CountMedianMinSketch() {
    }

    /**
     * With the defaults, width = ceil(2 * 512) = 1024 and depth = ceil(log2 16) = 4, so 4 x 1024
     * counters.
     */
    CountMedianMinSketch(final double theEps, final double theDelta) {
        final int aWidth = (int) Math.ceil(2 / theEps);
        final int aDepth = DoubleMath.log2(1 / theDelta, RoundingMode.CEILING);
        mCounters = new int[aDepth][aWidth];
        mHashers = createHashers(aWidth, aDepth, DEFAULT_SEED);
    }

    private Hashers.LinearLongHasher[] createHashers(final int theWidth, final int theDepth, final long theSeed) {
        final Hashers.LinearLongHasher[] aHashers = new Hashers.LinearLongHasher[theDepth];
        // read applies the same power-of-two rule, so a reloaded sketch hashes exactly as the one
        // written.
        final boolean aPowerTwo = IntMath.isPowerOfTwo(theWidth);
        final Random aRnd = new Random(theSeed);
        for (int i = 0; i < aHashers.length; i++) {
            final int aCoefficient = aRnd.nextInt(Integer.MAX_VALUE);
            aHashers[i] = aPowerTwo
                        ? new Hashers.FastModHasher(aCoefficient)
                        : new Hashers.ModHasher(aCoefficient);
        }
        return aHashers;
    }

    int getWidth() {
        return mCounters[0].length;
    }

    int getDepth() {
        return mHashers.length;
    }

    @Override
    public void add(final long theObject) {
        for (int i = 0; i < mHashers.length; i++) {
            final int aIndex = mHashers[i].hash(theObject, getWidth());
            // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
            mCounters[i][aIndex] = saturatedAdd(mCounters[i][aIndex], 1);
        }

        mSize++;
    }

    @Override
    public void add(final long theObject, final long theMultiplicity) {
        for (int i = 0; i < mHashers.length; i++) {
            final int aIndex = mHashers[i].hash(theObject, getWidth());
            // The sum is formed as a long, then clamped to the int range, so a large multiplicity
            // cannot wrap.
            mCounters[i][aIndex] = Ints.saturatedCast(mCounters[i][aIndex] + theMultiplicity);
        }

        mSize += theMultiplicity;
    }

    @Override
    public long count(long theObject, long theDefault) {
        long aMin = Long.MAX_VALUE;
        for (int i = 0; i < mHashers.length; i++) {
            final int aIndex = mHashers[i].hash(theObject, getWidth());
            int aCount = mCounters[i][aIndex];

            aMin = Math.min(aMin, aCount); // min count
        }

        // low counts are unreliable, prefer the default if it is also low
        if (aMin <= mFreqThreshold && theDefault >= 0) {
            if (theDefault <= mFreqThreshold) {
                return theDefault;
            }
            return Math.max(1L, aMin);
        } else {
            return aMin;
        }
    }

    @Override
    public void finish(final long distinctObjects) {
        // Zero distinct objects is accepted only for an empty sketch.
        assert distinctObjects > 0 || mSize == 0 : "Incorrect number of distinct objects passed into the finish method";

        // Noise must be measured on the counters before they are reduced; the threshold is
        // recomputed last because it depends on the new distinct count.
        computeNoise(distinctObjects);

        // subtract the estimated noise from every counter, never going below zero
        for (int i = 0; i < mHashers.length; i++) {
            for (int j = 0; j < getWidth(); j++) {
                mCounters[i][j] = Math.max(0, mCounters[i][j] - mNoise);
            }
        }

        mDistinct = distinctObjects;

        estimateFrequencyLowerBound();
    }

    /**
     * The noise is estimated as the median count of random values assumed to be missing
     */
    void computeNoise(final long distinctObjects) {
        // With 10000 or fewer distinct objects no noise is subtracted.
        mNoise = 0;
        if (distinctObjects > 10000) {
            // estimate the noise by counting a bunch of "missing values"
            // the noise is then derived by taking the median of the missing values
            final int TRIES = 100;
            final long[] counts = new long[TRIES];
            final Random rnd = ThreadLocalRandom.current();
            for (int i = 0; i < TRIES; i++) {
                counts[i] = count(getMissingValue(rnd), -1);
            }

            // compute the median
            Arrays.sort(counts);
            // With 100 sorted samples this picks index 50.
            mNoise = (int) counts[counts.length / 2]; // median
        }
    }

    /**
     * Probe values lie in [0, 1000000) and are assumed absent from the sketch; subclasses may
     * choose other probes.
     */
    protected long getMissingValue(Random theRnd) {
        return theRnd.nextInt(1000000);
    }

    @Override
    public long size() {
        return mSize;
    }

    /** 
     * @return the number of distinct elements in the sketch, if it has been {@link #finish(long) finished}; 
     * -1 otherwise 
     */
    public long getDistinct() {
        return mDistinct;
    }

    @Override
    public void clear() {
        // Only the size and counters are reset; the distinct count, noise and threshold keep their
        // values.
        mSize = 0;
        for (int[] aRow: mCounters) {
            Arrays.fill(aRow, 0);
        }
    }

    /**
     * The other sketch must have the same width, depth and hash coefficients, since cells are
     * added index by index.
     */
    public void merge(final CountMedianMinSketch theSketch) {
        for (int i = 0; i < mCounters.length; i++) {
            for (int j = 0; j < mCounters[i].length; j++) {
                mCounters[i][j] = saturatedAdd(mCounters[i][j], theSketch.mCounters[i][j]);
            }
        }

        mSize += theSketch.size();
        mDistinct += (theSketch.mDistinct / 2); // TODO be better than this
        finish(); // reset the low frequency value
    }

    @Override
    public int sizeInBytes() {
        // The header is 32 bytes: two longs plus four ints (noise, width, depth, check code).
        return 4 * 8 // fixed header
               + (4 * mHashers.length) // 1 int for the coefficient
               + (4 * (getDepth() * getWidth())); // 4 bytes for each counter
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // Field order must match read exactly: header, one coefficient per row, then counters row
        // by row.
        theWriter.writeLong(mSize);
        theWriter.writeLong(mDistinct);
        theWriter.writeInt(mNoise);
        theWriter.writeInt(getWidth());
        theWriter.writeInt(getDepth());
        theWriter.writeInt(ErrorDetection.code(getWidth(), getDepth()));

        for (Hashers.LinearLongHasher aHasher : mHashers) {
            theWriter.writeInt(aHasher.coefficient());
        }

        for (int i = 0; i < getDepth(); i++) {
            for (int j = 0; j < getWidth(); j++) {
                theWriter.writeInt(mCounters[i][j]);
            }
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mSize = theReader.readLong();
        mDistinct = theReader.readLong();
        mNoise = theReader.readInt();
        final int aWidth = theReader.readInt();
        final int aDepth = theReader.readInt();

        final int aCRC32 = theReader.readInt();
        // The check code covers only width and depth; coefficients and counters are not verified.
        if (ErrorDetection.error(aCRC32, aWidth, aDepth)) {
            throw new IOException("Corrupted input");
        }

        mHashers = new Hashers.LinearLongHasher[aDepth];
        final boolean aPower2 = IntMath.isPowerOfTwo(aWidth);
        for (int i = 0; i < mHashers.length; i++) {
            final int aCoeff = theReader.readInt();
            mHashers[i] = aPower2 ? new Hashers.FastModHasher(aCoeff) : new Hashers.ModHasher(aCoeff);
        }

        mCounters = new int[aDepth][aWidth];
        for (int i = 0; i < aDepth; i++) {
            for (int j = 0; j < aWidth; j++) {
                mCounters[i][j] = theReader.readInt();
            }
        }

        // The threshold is not stored; it is derived again from the stored distinct count and
        // size.
        estimateFrequencyLowerBound();
    }

    long getFrequencyLowerBound() {
        // for small numbers of distinct values no threshold is used
        if (mDistinct <= 10000) {
            return 0;
        } else {
            // at least 100, otherwise the smaller of 1% of distinct values and 0.1% of the size
            return (long) Math.max(100, Math.min(0.01 * mDistinct, 0.001 * mSize));
        }
    }

    void estimateFrequencyLowerBound() {
        mFreqThreshold = getFrequencyLowerBound();
    }

    private static int saturatedAdd(int x, int y) {
        final int r = x + y;
        // Overflow happened exactly when the result's sign differs from both operands. The result
        // is clamped upward only, which fits non-negative counters.
        if (((x ^ r) & (y ^ r)) < 0) {
            return Integer.MAX_VALUE;
        }
        return r;
    }

    /**
     * Return size estimate in {@link #sizeInBytes() bytes}
     */
    static int getDefaultSizeEstimate() {
        return 16428;
    }
}
