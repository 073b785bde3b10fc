/*
 * Implements a one-argument filter function that formats the timezone of a date or time literal as
 * a plain string literal. The calendar's offset in minutes becomes "Z" for zero, a signed or
 * unsigned "hh:mm" text otherwise, or an empty string when the calendar has no timezone. A literal
 * of the wrong type or one that cannot be parsed gives the error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLCalendar;

import java.util.List;

public final class TZ extends AbstractFunction implements DateTimeFunction {

    public TZ() {
        super(1, "TZ");
    }

    public TZ(final List<Expression> theArgs) {
        this();
        
        setArgs(theArgs);
    }
    
    private TZ(final TZ theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the timezone part of given literal as a string literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Only literals whose datatype passes DateTimeFunction.isDateTimeType get past this point.
        if (!assertLiteral(theArgs[0], DateTimeFunction::isDateTimeType)) {
            return ValueOrError.Error;
        }

        try {
            Literal aValue = (Literal) theArgs[0];

            // Parsing can throw IllegalArgumentException for a malformed lexical value; the catch
            // below turns that into the error value.
            XMLCalendar aCal = Literal.xmlCalendarValue(aValue);

            StringBuilder aResult = new StringBuilder();

            // The offset is in minutes; Integer.MIN_VALUE marks a calendar without a timezone,
            // which leaves the builder empty and yields an empty string literal.
            int tz = aCal.getTimezone();
            if (tz != Integer.MIN_VALUE) {
                if (tz == 0) {
                    aResult.append("Z");
                } else {
                    // Only negative offsets get a sign; a positive offset of 120 gives "02:00"
                    // with no leading plus.
                    if (tz < 0) {
                        aResult.append("-");
                        tz = tz * -1;
                    }
                    // For -330 the sign is written and tz becomes 330, so tzh is 5 and tzm is 30,
                    // giving "-05:30" after the zero padding below.
                    final int tzh = tz/60;
                    final int tzm = tz - (tzh*60);
                    if (tzh < 10) {
                        aResult.append("0");
                    }
                    aResult.append(tzh).append(":");
                    if (tzm < 10) {
                        aResult.append("0");
                    }

                    aResult.append(tzm);
                }
            }

            return ValueOrError.General.of(Values.literal(aResult.toString()));
        } catch (IllegalArgumentException e) {
            // nop
        }

        // Reached only when parsing the calendar threw IllegalArgumentException.
        return ValueOrError.Error;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public TZ copy() {
        return new TZ(this);
    }

}
