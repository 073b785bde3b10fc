/*
 * Orders two serialized numeric values as doubles, widening int, long and float values that are
 * read in binary.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Compares serialized numeric values as double values.
 *
 */
class BytewiseDoubleComparator implements BytewiseFixedTypeComparator {

    private double getDoubleValue(final ByteReader theReader, final Datatype theDatatype) throws IOException {

        switch (theDatatype) {
            case BYTE:
            case SHORT:
            case INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
            case UNSIGNED_INT:
                return theReader.readInt();

            case UNSIGNED_LONG:
            case LONG:
                // Longs beyond 2^53 lose precision when widened, so 9007199254740993 reads as
                // 9007199254740992.0 and compares equal to it.
                return theReader.readLong();
            case FLOAT:
                return theReader.readFloat();

            default:
                // Any datatype not listed above is read as a binary double.
                return theReader.readDouble();
        }
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        final double aLeftDouble = getDoubleValue(theLeft, theLeftDatatype);
        final double aRightDouble = getDoubleValue(theRight, theRightDatatype);
        // Doubles.compare places NaN above every other value and -0.0 below 0.0.
        return ValueOrError.Int.normalize(Doubles.compare(aLeftDouble, aRightDouble));
    }
}
