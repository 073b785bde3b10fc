/*
 * Orders two date or time values by parsing each stored lexical string into a literal of its
 * datatype and comparing the resulting XML calendars.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.IOException;

import javax.xml.datatype.DatatypeConstants;

/**
 * Compares serialized calendar (date and time) values.
 *
 */
class BytewiseCalendarComparator implements BytewiseFixedTypeComparator {
    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        Literal aLeftLiteral = Values.literal(theLeft.readString(), theLeftDatatype);
        Literal aRightLiteral = Values.literal(theRight.readString(), theRightDatatype);
        int aResult = Literal.xmlCalendarValue(aLeftLiteral).compare(Literal.xmlCalendarValue(aRightLiteral));
        // XML calendar comparison is a partial order. A value with a timezone and one without can
        // be INDETERMINATE when they lie within 14 hours of each other, and that case becomes
        // Error.
        if (aResult == DatatypeConstants.INDETERMINATE) {
            return ValueOrError.Int.Error;
        }
        else {
            return ValueOrError.Int.normalize(aResult);
        }
    }
}
