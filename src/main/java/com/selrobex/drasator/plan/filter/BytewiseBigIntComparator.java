/*
 * Orders two serialized values as BigInteger, reading fixed-width numbers in binary and parsing
 * everything else from its stored lexical form.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Compares serialized numeric values as BigInteger values.
 *
 */
class BytewiseBigIntComparator implements BytewiseFixedTypeComparator {
    /**
     * Floats and doubles are truncated toward zero by the long cast, so 2.9 and 2 compare as
     * equal. ByteWisedLiteralComparator picks this comparator only for two identical
     * INTEGER-family datatypes, which take the default branch.
     */
    private BigInteger getIntegerValue(ByteReader theReader, Datatype theDatatype) throws IOException {
        switch (theDatatype) {
            case BYTE:
            case SHORT:
            case INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
            case UNSIGNED_INT:
                return BigInteger.valueOf(theReader.readInt());

            case UNSIGNED_LONG:
            case LONG:
                return BigInteger.valueOf(theReader.readLong());
            case FLOAT:
                return BigInteger.valueOf((long) theReader.readFloat());
            case DOUBLE:
                return BigInteger.valueOf((long) theReader.readDouble());
            default:
                Literal aLiteral = Values.literal(theReader.readString(), theDatatype);
                return Literal.integerValue(aLiteral);
        }
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        try {
            BigInteger aLeftInteger = getIntegerValue(theLeft, theLeftDatatype);
            BigInteger aRightInteger = getIntegerValue(theRight, theRightDatatype);
            return ValueOrError.Int.normalize(aLeftInteger.compareTo(aRightInteger));
        }
        catch (NumberFormatException e) {
            // A lexical value that is not a valid integer yields Error instead of propagating the
            // exception.
            return ValueOrError.Int.Error;
        }
    }
}
