/*
 * Compares two binary-encoded integral values, reading one from each ByteReader according to that
 * side's own datatype. Both are widened to long before ordering, so mixed operands such as INT
 * against LONG compare numerically.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Longs;

class BytewiseLongComparator implements BytewiseFixedTypeComparator {

    /**
     * The six int-sized datatypes are read with readInt and widened to long; any other datatype is
     * read with readLong.
     */
    private long getLongValue(ByteReader theReader, Datatype theDatatype) throws IOException {
        switch (theDatatype) {
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                return theReader.readInt();
            default:
                return theReader.readLong();
        }
    }

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        long aLeftLongValue = getLongValue(theLeft, theLeftDatatype);
        long aRightLongValue = getLongValue(theRight, theRightDatatype);

        return ValueOrError.Int.normalize(Longs.compare(aLeftLongValue, aRightLongValue));
    }
}
