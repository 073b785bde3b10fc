/*
 * Lists the twelve quad sort orders of the native index. Each order is tied to a number for the
 * native side, a flag for whether context sorts first, and a comparator for that order. Java code
 * maps a number received from native code back with forNativeOrdinal, and uses comparator() to
 * order quads the same way the index does.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.Quad;

import java.util.Comparator;

/**
 * The supported ternary (quad) index orders, named by the sequence of 'context' (C), 'subject' (S),
 * 'predicate' (P) and 'object' (O) they sort by. Quads keep their fields in place (x is the
 * subject, y the predicate, z the object); only the sort order differs between the indexes.
 */
public enum TernaryOrder {
    /**
     * Context - Subject - Predicate - Object
     */
    CSPO(31, true, IndexComparators.Quads.CSPO),
    /**
     * Context - Subject - Object - Predicate
     */
    CSOP(32, true, IndexComparators.Quads.CSOP),
    /**
     * Context - Predicate - Subject - Object
     */
    CPSO(33, true, IndexComparators.Quads.CPSO),
    /**
     * Context - Predicate - Object - Subject
     */
    CPOS(34, true, IndexComparators.Quads.CPOS),
    /**
     * Context - Object - Subject - Predicate
     */
    COSP(35, true, IndexComparators.Quads.COSP),
    /**
     * Context - Object - Predicate - Subject
     */
    COPS(36, true, IndexComparators.Quads.COPS),
    /**
     * Subject - Predicate - Object - Context
     */
    SPOC(37, false, IndexComparators.Quads.SPO),
    /**
     * Subject - Object - Predicate - Context
     */
    SOPC(38, false, IndexComparators.Quads.SOP),
    /**
     * Predicate - Subject - Object - Context
     */
    PSOC(39, false, IndexComparators.Quads.PSO),
    /**
     * Predicate - Object - Subject - Context
     */
    POSC(310, false, IndexComparators.Quads.POS),
    /**
     * Object - Subject - Predicate - Context
     */
    OSPC(311, false, IndexComparators.Quads.OSP),
    /**
     * Object - Predicate - Subject - Context
     */
    OPSC(312, false, IndexComparators.Quads.OPS);

    /**
     * The number the native code uses for this order; the numbers must stay unique and unchanged,
     * they are stored with every database.
     */
    private final int nativeOrdinal;

    /**
     * True for the six orders that start with C; the others put context last.
     */
    private final boolean mContextFirst;

    /**
     * The context-first orders use the four-letter comparators. The context-last orders use the
     * three-letter ones named by their first three fields.
     */
    private final Comparator<Quad> mComparator;

    TernaryOrder(final int theNativeOrdinal, final boolean theContextFirst, final Comparator<Quad> theComparator) {
        nativeOrdinal = theNativeOrdinal;
        mContextFirst = theContextFirst;
        mComparator = theComparator;
    }

    /**
     * @return native ordinal value for the sort order
     */
    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    /**
     * Return a TernaryOrder based on the ordinal value that was passed between native and Java code.
     *
     * @throws IllegalArgumentException for an unknown ordinal
     */
    public static TernaryOrder forNativeOrdinal(final int theNativeOrdinal) {
        // A linear scan over at most twelve constants.
        for (TernaryOrder order : values()) {
            if (order.nativeOrdinal == theNativeOrdinal) {
                return order;
            }
        }

        // Thrown for any number not listed above, for example 30 or 313.
        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }

    /**
     * Return the comparator for this ordering, the order in which the index returns its quads.
     */
    public Comparator<Quad> comparator() {
        return mComparator;
    }

    public boolean isContextFirst() {
        return mContextFirst;
    }
}
