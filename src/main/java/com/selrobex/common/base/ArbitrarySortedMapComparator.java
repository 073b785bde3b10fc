package com.selrobex.common.base;

import java.util.Comparator;
import java.util.SortedMap;

import shadow.com.google.common.google.common.collect.Streams;

/**
 * <p>Compares 2 {@link java.util.SortedMap sorted map}s with keys and values that are instances of {@link Comparable}.</p>
 *
 * <p>The <i>natural ordering</i> imposed by this class is <i>arbitrary, but consistent with equals</i>.  That is, if the two maps' key
 * sets are identical and each keys' values are equivalent the two maps are equivalent; otherwise the maps are ordered by their first
 * keys, then by their last keys, then by their sizes, and finally by the first different key or value.</p>
 *
 */
public class ArbitrarySortedMapComparator<K extends Comparable<? super K>, V extends Comparable<? super V>> implements Comparator<SortedMap<K, V>> {

    @Override
    public int compare(final SortedMap<K, V> o1, final SortedMap<K, V> o2) {

        // Same reference, including the same map passed twice, is equal without further checks.
        if (o1 == o2) {
            return 0;
        }

        // An empty map sorts before any non-empty map, and two empty maps are equal.
        if (o1.isEmpty()) {
            return o2.isEmpty() ? 0 : -1;
        }

        if (o2.isEmpty()) {
            return 1;
        }

        // Keys are compared by their natural ordering, not by either map's own comparator.
        K fk1 = o1.firstKey();
        K fk2 = o2.firstKey();

        int c = fk1.compareTo(fk2);

        if (c == 0) {
            K lk1 = o1.lastKey();
            K lk2 = o2.lastKey();

            c = lk1.compareTo(lk2);

            if (c == 0) {
                int size1 = o1.size();
                int size2 = o2.size();
                c = Integer.compare(size1, size2);

                if (c == 0) {
                    // Sizes are equal here, so zip pairs every entry. Example: {a=1,b=2} against
                    // {a=1,b=3} has equal first keys, last keys and sizes. At position b the
                    // values 2 and 3 differ, giving a negative result.
                    return Streams.zip(o1.keySet().stream(), o2.keySet().stream(), Pair::create)
                            .map(Pair.pairBiFunction((o1k, o2k) -> {
                                int keyComp = o1k.compareTo(o2k);
                                return keyComp == 0 ? o1.get(o1k).compareTo(o2.get(o1k)) : keyComp;
                            }))
                            .filter(i -> i != 0)
                            .findFirst()
                            .orElse(0);

                }
            }
        }

        return c;
    }
}
