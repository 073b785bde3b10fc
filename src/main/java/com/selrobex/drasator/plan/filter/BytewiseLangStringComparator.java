/*
 * Orders language-tagged strings by comparing a first pair of serialized strings from the two
 * readers and, only when they are equal, a second pair.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

/**
 * Compares serialized language-tagged strings.
 *
 */
class BytewiseLangStringComparator implements BytewiseFixedTypeComparator {

    private final BytewiseStringComparator STRING_COMPARATOR = new BytewiseStringComparator();

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        // compare lang labels.
        ValueOrError.Int cmp = STRING_COMPARATOR.compare(theLeft, theRight, theLeftDatatype, theRightDatatype);
        // An Error or a nonzero first result is returned without comparing the second pair.
        if (!cmp.isError() && cmp.intValue() == 0) {
            //ordering on lexical value.
            return STRING_COMPARATOR.compare(theLeft, theRight, theLeftDatatype, theRightDatatype);
        }
        return cmp;
    }
}
