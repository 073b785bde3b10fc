package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.SystemUtil;

/**
 * <p>
 * Represents a cardinality estimate for a given level of accuracy.
 * </p>
 */
public class Cardinality {

    /**
     * NaN marks an unknown value. isKnown is false for it, and min and max propagate it.
     */
    public static Cardinality UNKNOWN = new Cardinality(Double.NaN, Accuracy.RANDOM);

    /**
     * If the data set is at or over this threshold then cardinality estimates are rounded up
     * or down to a power of ten derived from about one percent of the estimate.  For smaller
     * data sets estimates are not rounded.
     */
    static long ROUND_DATA_SIZE_THRESHOLD = SystemUtil.getPropertyAsLong("com.drasator.optimizer.estimations.round.threshold", 1_000_000);

    /**
     * The smallest actual cardinality value possible to return
     */
    public static double MIN_VALUE = 1;

    /**
     * The smallest delta that {@link #add} takes into account unless the delta is verified
     */
    public static double MIN_DELTA = 1.1 * MIN_VALUE;

    private final double mEstimation;
    private final Accuracy mAccuracy;

    private Cardinality(double theEst, Accuracy theInacc) {
        mEstimation = theEst;
        mAccuracy = theInacc;
    }

    public boolean isKnown() {
        return !Double.isNaN(mEstimation);
    }

    public double value() {
        return mEstimation;
    }

    public Accuracy accuracy() {
        return mAccuracy;
    }

    public boolean isVerified() {
        return isKnown() && accuracy() == Accuracy.VERIFIED;
    }

    public boolean isInjected() {
        return accuracy() == Accuracy.INJECTED;
    }

    public static Cardinality of(double theEstimation) {
        // Clamps to MIN_VALUE, so of(0) gives 1. NaN is kept, because Math.max returns NaN, so the
        // result stays unknown.
        return new Cardinality(Math.max(MIN_VALUE, theEstimation), Accuracy.ACCURATE);
    }

    public static double round(final double estimation, final long dataSize) {
        // Rounds to a power of ten covering about one percent of the estimate. For example, 123456
        // gives err 1234.56 and magnitude 10000, then remainder 3456 rounds down to 120000. 126000
        // has remainder 6000, which rounds up to 130000. A remainder of exactly half rounds down.
        if(estimation <= MIN_VALUE) {
            return MIN_VALUE;
        }
        if(dataSize < ROUND_DATA_SIZE_THRESHOLD) {
            return estimation;
        }

        final double err = Math.max(10, 0.01 * estimation);
        final double magnitude = Math.pow(10, Math.ceil(Math.log10(err)));
        final double remainder = estimation % magnitude;

        return ((magnitude / 2) < remainder) ? (estimation + (magnitude - remainder)) : Math.max(MIN_VALUE, estimation - remainder);
    }

    public static Cardinality verified(long theEstimation) {
        // Clamped like of, so verified(0) gives 1.
        return of(theEstimation, Accuracy.VERIFIED);
    }

    public static Cardinality of(double theEstimation, Accuracy theInaccuracy) {
        return new Cardinality(Math.max(Cardinality.MIN_VALUE, theEstimation), theInaccuracy);
    }

    public static double add(double estimation, double delta, Accuracy deltaAccuracy) {
        // Deltas of at most MIN_DELTA (1.1) are ignored unless verified. For example, add(100, 1,
        // ACCURATE) stays 100, while add(100, 1, VERIFIED) gives 101.
        if(delta > MIN_DELTA || deltaAccuracy == Accuracy.VERIFIED) {
            return estimation + delta;
        }
        else {
            return estimation;
        }
    }

    public static Cardinality min(Cardinality a, Cardinality b) {
        // Either side unknown makes the result UNKNOWN. The result carries the worse of the two
        // accuracies.
        if(a.isKnown() && b.isKnown()) {
            return Cardinality.of(Math.min(a.value(), b.value()), Accuracy.takeLessAccurate(a.accuracy(), b.accuracy()));
        }
        else {
            return UNKNOWN;
        }
    }

    public static Cardinality max(Cardinality a, Cardinality b) {
        if(a.isKnown() && b.isKnown()) {
            return Cardinality.of(Math.max(a.value(), b.value()), Accuracy.takeLessAccurate(a.accuracy(), b.accuracy()));
        }
        else {
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // The cast to long drops any fraction from the printed value.
        return String.format("%s[%s]", Double.isNaN(mEstimation) ? "UNKNOWN" : Numbers.readable((long) mEstimation), mAccuracy);
    }
}
