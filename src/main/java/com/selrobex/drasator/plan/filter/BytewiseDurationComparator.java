/*
 * Orders two duration values by parsing each stored lexical string into a literal of its own
 * datatype. Both literals go to CalendarUtils.compareDurations, whose result is returned
 * unchanged.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.IOException;

/**
 * Compares serialized duration values.
 *
 */
class BytewiseDurationComparator implements BytewiseFixedTypeComparator {
    @Override
    public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
        // The two datatypes may differ, for example DURATION against DURATION_DAYTIME, when both
        // are duration datatypes.
        Literal aLeftLiteral = Values.literal(theLeft.readString(), theLeftDatatype);
        Literal aRightLiteral = Values.literal(theRight.readString(), theRightDatatype);
        return CalendarUtils.compareDurations(aLeftLiteral, aRightLiteral);
    }
}
