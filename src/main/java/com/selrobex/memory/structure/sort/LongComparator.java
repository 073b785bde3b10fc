/*
 * Comparator over primitive longs, where DEFAULT gives natural numeric order through
 * Longs.compare. The tape-element overload throws UnsupportedOperationException, so
 * implementations compare only raw long values. isInlined returns false unless an implementation
 * overrides it.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.input.TapeElementInput;

import shadow.com.google.common.google.common.primitives.Longs;

public interface LongComparator extends Comparator {
    LongComparator DEFAULT = Longs::compare;

    int compare(long theLeftValue, long theRightValue);

    default boolean isInlined() {
        return false;
    }

    @Override
    default int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
        throw new UnsupportedOperationException();
    }
}
