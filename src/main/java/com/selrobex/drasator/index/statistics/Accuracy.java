package com.selrobex.drasator.index.statistics;

/**
 * <p>
 * The relative 'accuracy' of a {@link Cardinality} value.
 * </p>
 */
public enum Accuracy {
    /**
     * The number was validated by some means, likely making a physical request wherein the cost was deminimis.
     * 
     */
    VERIFIED,

    /**
     * The number was injected by a human from knowledge of the application, data set, etc.  How we're able to
     * trust this number will vary widely.
     */
    INJECTED,

    /**
     * The number is precisely correct by means of some computation made while maintaining the data over time.
     */
    ACCURATE,

    /**
     * The number is not precisely accurate but is likely to be correct to some reasonable extent.  It may have
     * been computed over a full sample in some way to estimate but its boundaries are known to be "sort of" correct.
     */
    MOSTLY_ACCURATE,

    /**
     * The number is reasonable to consider accurate but was not computed over a full sample.  Instead it is likely
     * an extrapolation to a full distribution from a small sub-set of the data.
     */
    PROBABLY_ACCURATE,

    /**
     * The number happened to be right but is likely less than correct based some score which was insufficient to
     * make a more confident assertion.  Suggests a likely requirement for inclusion in a composite estimate.
     */
    POSSIBLY_OFF,

    /**
     * Some other factor leads one to believe that the value was likely isolated and randomly chosen.  How the value
     * was computed in these cases is less important than its output so, often, the value is taken for a non-authoritative
     * estimation request.  This denotes a common result for complex plan computations.
     */
    PROBABLY_OFF,

    /**
     * The value is random, highly unlikely to be correct, never expected to be correct, is a "what if we do that thing
     * in that way"-type value.
     */
    RANDOM;

    /**
     * Returns the least accurate of the two {@link Accuracy} values.  In case of a tie, the second argument returned.
     * @param theFirst  the first argument
     * @param theSecond  the second argument
     * @return  the argument that compares as less accurate than the other one (per natural order)
     */
    public static Accuracy takeLessAccurate(Accuracy theFirst, Accuracy theSecond) {
        // Constants are declared from most to least accurate, and every comparison here relies on
        // that declaration order. Reordering them changes all results. For example,
        // takeLessAccurate(ACCURATE, RANDOM) returns RANDOM, and a tie returns theSecond.
        return theFirst.compareTo(theSecond) > 0 ? theFirst : theSecond;
    }

    public boolean isLessAccurateThan(Accuracy theOther) {
        // A larger ordinal means less accurate, so RANDOM is less accurate than every other value.
        return compareTo(theOther) > 0;
    }

    public boolean isAtLeastAsAccurateAs(Accuracy theOther) {
        // True for equal values as well.
        return compareTo(theOther) <= 0;
    }

    public boolean isMoreAccurateThan(Accuracy theOther) {
        // False for equal values.
        return compareTo(theOther) < 0;
    }
}
