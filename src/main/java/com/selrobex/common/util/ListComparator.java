/*
 * Orders lists lexicographically by each element's natural order, with a list that is a prefix of
 * a longer one placed first.
 */
package com.selrobex.common.util;

import java.util.Comparator;
import java.util.List;

/**
 * Compares lists element by element; a list that is a prefix of another comes first.
 */
public final class ListComparator<T extends Comparable<? super T>> implements Comparator<List<T>> {

    private ListComparator() {
    }

    public static <T extends Comparable<? super T>> ListComparator<T> create() {
        return new ListComparator<>();
    }

    @Override
    public int compare(final List<T> theFirst, final List<T> theSecond) {
        final int aSize = Math.min(theFirst.size(), theSecond.size());
        for (int i = 0; i < aSize; i++) {
            final int aCmp = theFirst.get(i).compareTo(theSecond.get(i));
            if (aCmp != 0) {
                return aCmp;
            }
        }
        // Reached only when every shared position ties: [1,2] sorts before [1,2,3], and equal
        // lists compare as 0.
        return Integer.compare(theFirst.size(), theSecond.size());
    }
}
