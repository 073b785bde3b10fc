/*
 * Defines the twelve orders a binary index can be kept in. Each order pairs a native ordinal, a
 * reversed flag, a context-first flag and a selector. The selector builds a BinaryCount with count
 * 1 from two of a Quad's X, Y and Z components plus its context. comparator() maps each order to
 * one of four BinaryComparator orderings over context, x and y. forNativeOrdinal() turns a native
 * ordinal back into its order.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.Quad;

import java.util.Comparator;
import java.util.function.Function;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * The supported {@link BinaryOrder}s, represented by the 'subject' (S), 'predicate' (P), and 'object' (O) components of a statement.
 */
public enum BinaryOrder {
    /**
     * Context - Subject
     */
    CSP(21, false, true, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getY(), 1, theQuad.getContext())),
    /**
     * Context - Predicate
     */
    CPS(22, true, true, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getX(), 1, theQuad.getContext())),
    /**
     * Context - Predicate - Object
     */
    CPO(23, false, true, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getZ(), 1, theQuad.getContext())),
    /**
     * Context - Object
     */
    COP(24, true, true, theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getY(), 1, theQuad.getContext())),
    /**
     * Context - Object - Subject
     */
    COS(25, false, true, theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getX(), 1, theQuad.getContext())),
    /**
     * Context - Subject
     */
    CSO(26, false, true, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getZ(), 1, theQuad.getContext())),
    /**
     * Subject - Predicate
     */
    SPC(27, false, false, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getY(), 1, theQuad.getContext())),
    /**
     * Predicate - Subject
     */
    PSC(28, true, false, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getX(), 1, theQuad.getContext())),
    /**
     * Predicate - Object
     */
    POC(29, false, false, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getZ(), 1, theQuad.getContext())),
    /**
     * Object - Predicate
     */
    OPC(210, true, false, theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getY(), 1, theQuad.getContext())),
    /**
     * Object - Subject
     */
    OSC(211, false, false, theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getX(), 1, theQuad.getContext())),
    /**
     * Subject - Object
     */
    SOC(212, false, false, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getZ(), 1, theQuad.getContext()));

    /**
     * Chooses which quad components become the count's x and y. For example, OPC applied to a quad
     * with X=1, Y=2, Z=3 and context 9 yields x=3, y=2, count 1, context 9.
     */
    private final Function<Quad, BinaryCount> selector;
    /**
     * True only for CPS, COP, PSC and OPC. isReversed() is the only method that reads it;
     * reverse() swaps x and y whatever its value.
     */
    private final boolean reversed;
    private final int nativeOrdinal;
    /**
     * True for the six orders whose names begin with C, and false for the six ending in C.
     */
    private final boolean mContextFirst;

    BinaryOrder(int theNativeOrdinal, boolean reversed, boolean theContextFirst, Function<Quad, BinaryCount> theSelector) {
        this.selector = theSelector;
        this.reversed = reversed;
        this.mContextFirst = theContextFirst;
        this.nativeOrdinal = theNativeOrdinal;
    }

    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    /**
     * Scans all twelve constants linearly. For example, 29 returns POC, while 20 matches nothing
     * and throws IllegalArgumentException.
     */
    public static BinaryOrder forNativeOrdinal(int theNativeOrdinal) {
        for (BinaryOrder order : values()) {
            if (order.nativeOrdinal == theNativeOrdinal) {
                return order;
            }
        }

        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }

    public Function<Quad, BinaryCount> selector() {
        return selector;
    }

    /**
     * Return the comparator for this ordering.
     *
     * @return the comparator for this ordering.
     */
    public Comparator<BinaryCount> comparator() {
        // Returns one of the shared singleton comparators, so repeated calls return the same
        // instance.
        return BinaryComparator.get(this);
    }

    /**
     * Reverses a binary count, i.e. flips the x and y values.
     *
     * @param bc binary count
     * @return the reversed binary count.
     */
    public BinaryCount reverse(BinaryCount bc) {
        // Builds a new count and keeps the original count and context. For example, x=5, y=7
        // becomes x=7, y=5.
        return BinaryCounts.create(bc.getY(), bc.getX(), bc.getCount(), bc.getContext());
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isContextFirst() {
        return mContextFirst;
    }


    /**
     * Four orderings over context, x and y. The CPAIR variants compare context first, the PAIR
     * variants compare it last, and the REVERT variants compare y before x.
     */
    public enum BinaryComparator implements Comparator<BinaryCount> {
        CPAIR {
            @Override
            public int compare(BinaryCount theO1, BinaryCount theO2) {
                // Compares context, then x, then y. For example, context 1 with x=9 sorts before
                // context 2 with x=1.
                int comp = Longs.compare(theO1.getContext(), theO2.getContext());
                if (comp == 0) {
                    comp = Longs.compare(theO1.getX(), theO2.getX());
                    if (comp == 0) {
                        comp = Longs.compare(theO1.getY(), theO2.getY());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "CPAIR";
            }
        },

        /**
         * Context - Y - X
         */
        CPAIR_REVERT {
            @Override
            public int compare(BinaryCount theO1, BinaryCount theO2) {
                int comp = Longs.compare(theO1.getContext(), theO2.getContext());
                if (comp == 0) {
                    comp = Longs.compare(theO1.getY(), theO2.getY());
                    if (comp == 0) {
                        comp = Longs.compare(theO1.getX(), theO2.getX());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "CPAIR_REVERT";
            }
        },
        PAIR {
            @Override
            public int compare(BinaryCount theO1, BinaryCount theO2) {
                // Compares x, then y, then context, so equal pairs from different contexts end up
                // next to each other.
                int comp = Longs.compare(theO1.getX(), theO2.getX());
                if (comp == 0) {
                    comp = Longs.compare(theO1.getY(), theO2.getY());
                    if (comp == 0) {
                        comp = Longs.compare(theO1.getContext(), theO2.getContext());
                    }
                }
                return comp;
            }

            @Override
            public String toString() {
                return "PAIR";
            }
        },
        PAIR_REVERT {
            @Override
            public int compare(BinaryCount theO1, BinaryCount theO2) {
                // Compares y, then x, then context.
                int comp = Longs.compare(theO1.getY(), theO2.getY());
                if (comp == 0) {
                    comp = Longs.compare(theO1.getX(), theO2.getX());
                    if (comp == 0) {
                        comp = Longs.compare(theO1.getContext(), theO2.getContext());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "PAIR_REVERT";
            }
        };

        /**
         * Alias for CPAIR, which orders by context, then x, then y.
         */
        public static final Comparator<BinaryCount> DEFAULT = CPAIR;

        /**
         * CSP, CPO and COS map to CPAIR; SPC, POC and OSC map to PAIR; CPS, COP and CSO map to
         * CPAIR_REVERT; PSC, OPC and SOC map to PAIR_REVERT. Because all twelve constants are
         * listed, the default branch is reached only if a constant is added without a case.
         */
        public static Comparator<BinaryCount> get(BinaryOrder theOrder) {
            switch (theOrder) {
                case CSP:
                case CPO:
                case COS:
                    return CPAIR;
                case SPC:
                case POC:
                case OSC:
                    return PAIR;
                case CPS:
                case COP:
                case CSO:
                    return CPAIR_REVERT;
                case PSC:
                case OPC:
                case SOC:
                    return PAIR_REVERT;
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }
}
