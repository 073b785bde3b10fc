package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

import java.util.Comparator;
import java.util.function.Function;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Enumeration to model the possible sort orders of a unary index.
 *
 */
public enum UnaryOrder {
    /**
     * The numbers 11 to 16 are what native code uses for these orders, so they must stay unique
     * for forNativeOrdinal. Each selector turns a quad into a count of 1 for one position and its
     * context.
     */
    CS(11, true, theQuad -> UnaryCounts.create(theQuad.getX(), 1L, theQuad.getContext())),
    CP(12, true, theQuad -> UnaryCounts.create(theQuad.getY(), 1L, theQuad.getContext())),
    CO(13, true, theQuad -> UnaryCounts.create(theQuad.getZ(), 1L, theQuad.getContext())),
    /**
     * SC, PC and OC select the same values as CS, CP and CO; only the sort differs, with X
     * compared before context.
     */
    SC(14, false, theQuad -> UnaryCounts.create(theQuad.getX(), 1L, theQuad.getContext())),
    PC(15, false, theQuad -> UnaryCounts.create(theQuad.getY(), 1L, theQuad.getContext())),
    OC(16, false, theQuad -> UnaryCounts.create(theQuad.getZ(), 1L, theQuad.getContext()));

    private final int nativeOrdinal;
    private final boolean isContextFirst;

    private final Function<Quad, UnaryCount> selector;

    UnaryOrder(final int theNativeOrdinal, final boolean theIsContextFirst, final Function<Quad, UnaryCount> theSelector) {
        selector = theSelector;
        isContextFirst = theIsContextFirst;
        nativeOrdinal = theNativeOrdinal;
    }

    /**
     * Returns the ordinal of this enum which is used by the native code.
     *
     * @return native ordinal value for the sort order
     */
    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    /**
     * Return a UnaryOrder based on the ordinal value that was passed between native and Java code.
     *
     * @param theNativeOrdinal the ordinal value passed across to Java
     * @return the UnaryOrder instance for this ordinal
     * @throws IllegalArgumentException if no order can be found for the given ordinal value.
     */
    public static UnaryOrder forNativeOrdinal(final int theNativeOrdinal) {
        // A linear scan over six constants; an unknown ordinal throws instead of returning null.
        for (UnaryOrder order : UnaryOrder.values()) {
            if (order.nativeOrdinal == theNativeOrdinal) {
                return order;
            }
        }

        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }

    public Function<Quad, UnaryCount> selector() {
        return selector;
    }

    /**
     * Context-first orders compare context, then X; the others compare X, then context.
     */
    public Comparator<UnaryCount> comparator() {
        return UnaryComparator.get(this);
    }

    /**
     * Return true if this UnaryOrder defines its sort order to have the Context as the primary element or false if
     * its the X element for the unary index
     *
     * @return true if context is the primary element of this order, false if not.
     */
    public boolean isContextFirst() {
        return isContextFirst;
    }

    /**
     * An enumeration that implements Comparators for each of the UnaryIndex sort orders.
     */
    public static enum UnaryComparator implements Comparator<UnaryCount> {
        CFIRST {
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());
                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }

            public String toString() {
                return "CFIRST";
            }
        },

        FIRST {
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());
                if (comp == 0) {
                    comp = Longs.compare(o1.getContext(), o2.getContext());
                }

                return comp;
            }

            public String toString() {
                return "FIRST";
            }
        };

        /**
         * Unlike FIRST, this compares count between X and context, so entries equal under FIRST
         * can differ here.
         */
        public static final Comparator<UnaryCount> DEFAULT = new Comparator<UnaryCount>() {
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());
                if (comp == 0) {
                    comp = Longs.compare(o1.getCount(), o2.getCount());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }

            public String toString() {
                return "DEFAULT";
            }
        };

        public static Comparator<UnaryCount> get(final UnaryOrder theOrder) {
            // A null order fails at the switch with a NullPointerException before the throw below
            // is reached.
            switch (theOrder) {
                case CS:
                case CP:
                case CO: {
                    return CFIRST;
                }
                case SC:
                case PC:
                case OC: {
                    return FIRST;
                }
            }
            // Reached only if a constant is added without a case above.
            throw new IllegalArgumentException("Not a valid index order: " + theOrder);
        }
    }
}
