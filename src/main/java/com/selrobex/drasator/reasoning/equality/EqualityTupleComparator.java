/*
 * Three orderings for equality tuples. ID_ONLY compares only ids, so tuples that share an id but
 * differ in canonical value compare as equal. The other two orderings compare both fields, in
 * different priority.
 */
package com.selrobex.drasator.reasoning.equality;

import java.util.Comparator;

import shadow.com.google.common.google.common.primitives.Longs;

public enum EqualityTupleComparator implements Comparator<EqualityTuple> {
    ID_ONLY {
        @Override
        public int compare(EqualityTuple t1, EqualityTuple t2) {
            return Longs.compare(t1.getID(), t2.getID());
        }
    },

    ID_FIRST {
        @Override
        public int compare(EqualityTuple t1, EqualityTuple t2) {
            // With (id 5, canonical 2) and (id 5, canonical 9), the ids tie at 0, so the canonical
            // values decide and the first tuple sorts first.
            int aCmp = Longs.compare(t1.getID(), t2.getID());
            if (aCmp == 0) {
                aCmp = Longs.compare(t1.getCanonical(), t2.getCanonical());
            }
            return aCmp;
        }
    },

    CANONICAL_FIRST {
        @Override
        public int compare(EqualityTuple t1, EqualityTuple t2) {
            int aCmp = Longs.compare(t1.getCanonical(), t2.getCanonical());
            if (aCmp == 0) {
                aCmp = Longs.compare(t1.getID(), t2.getID());
            }
            return aCmp;
        }
    };
}
