/*
 * Reads one binary float from each reader and orders them.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Floats;

/**
 * Compares serialized float values.
 *
 */
class BytewiseFloatComparator implements BytewiseFixedTypeComparator {
    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        // Floats.compare orders NaN above all other values and -0.0f below 0.0f.
        return ValueOrError.Int.normalize(Floats.compare(theLeft.readFloat(), theRight.readFloat()));
    }
}
