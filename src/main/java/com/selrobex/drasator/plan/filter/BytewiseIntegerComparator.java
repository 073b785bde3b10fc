/*
 * Reads one binary int from each reader and orders them numerically. ByteWisedLiteralComparator
 * uses it for identical byte, short and int datatypes, signed or unsigned.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

/**
 * Compares serialized int values.
 *
 */
class BytewiseIntegerComparator implements BytewiseFixedTypeComparator {
    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        return ValueOrError.Int.normalize(Integer.compare(theLeft.readInt(), theRight.readInt()));
    }
}
