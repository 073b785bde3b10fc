/*
 * Orders two calendar literals by converting each with Literal.xmlCalendarValue and using the XML
 * datatype comparison, then translating its four possible outcomes into ValueOrError.Int results.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import javax.xml.datatype.DatatypeConstants;

class CalendarComparator implements FixedTypeComparator {

    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        try {
            int aResult = Literal.xmlCalendarValue(theLeft).compare(Literal.xmlCalendarValue(theRight));

            switch (aResult) {
                case DatatypeConstants.LESSER:
                    return ValueOrError.Int.MinusOne;
                case DatatypeConstants.EQUAL:
                    return ValueOrError.Int.Zero;
                case DatatypeConstants.GREATER:
                    return ValueOrError.Int.One;
                // INDETERMINATE arises when the partial order of calendar values cannot decide,
                // for example a value with a timezone and one without that lie within fourteen
                // hours of each other, so it becomes an error.
                case DatatypeConstants.INDETERMINATE:
                    return ValueOrError.Int.Error;
                default:
                    throw new IllegalStateException("Unexpected return type in calendar comparison: " + aResult);
            }
        }
        catch (IllegalArgumentException e) {
            LOGGER.debug("Error parsing literal as calendar: {}", e.getMessage());

            return ValueOrError.Int.Error;
        }
    }
}
