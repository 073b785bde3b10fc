/*
 * Orders two serialized numeric values as BigDecimal, so values of different numeric datatypes
 * compare without rounding integers.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Compares serialized numeric values as BigDecimal values.
 *
 */
class BytewiseDecimalComparator implements BytewiseFixedTypeComparator {
    /**
     * Fixed-width values are read in binary. Other datatypes are parsed from their stored string
     * through Values.literal and Literal.decimalValue.
     */
    private BigDecimal getDecimalValue(ByteReader theReader, Datatype theDatatype) throws IOException {
        switch (theDatatype) {
            case BYTE:
            case SHORT:
            case INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
            case UNSIGNED_INT:
                return BigDecimal.valueOf(theReader.readInt());

            case UNSIGNED_LONG:
            case LONG:
                return BigDecimal.valueOf(theReader.readLong());

            case FLOAT:
                // The float is widened to double and converted through its double text, so 0.1f
                // becomes 0.10000000149011612 and is not equal to decimal 0.1.
                return BigDecimal.valueOf(theReader.readFloat());

            case DOUBLE:
                return BigDecimal.valueOf(theReader.readDouble());

            default:
                final Literal aLiteral = Values.literal(theReader.readString(), theDatatype);

                return Literal.decimalValue(aLiteral);
        }
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {

        final BigDecimal aLeftBigDecimal = getDecimalValue(theLeft, theLeftDatatype);
        final BigDecimal aRightBigDecimal = getDecimalValue(theRight, theRightDatatype);

        // compareTo ignores scale, so 2.0 and 2.00 compare as equal.
        return ValueOrError.Int.normalize(aLeftBigDecimal.compareTo(aRightBigDecimal));
    }

}
