/*
 * Extracts the day component of a value. For date-like calendar literals it reads the calendar's
 * day, and for day-time durations it counts whole days. For year-month durations it returns zero.
 * Any other input, including a non-literal or a time literal, gives ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLCalendar;

import java.util.List;

import javax.xml.datatype.Duration;

public final class Day extends AbstractFunction implements DateTimeFunction {

    Day() {
        // One argument. The base class receives "DAY" and three XPath function names, so this one
        // class answers for day_from_dateTime, day_from_date and days_from_duration.
        super(1, "DAY",
              XPathFunctions.day_from_dateTime.toString(),
              XPathFunctions.day_from_date.toString(),
              XPathFunctions.days_from_duration.toString());
    }

    public Day(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }
    
    private Day(final Day theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Extracts the day component from a date or date-time object.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (!assertLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        final Literal aLiteral = (Literal) theArgs[0];
        final Datatype aDatatype = aLiteral.datatype();
        // isDateType covers DATE, DATETIME and DATETIMESTAMP. gDay and gMonthDay are added here
        // because they carry a day field although they are not in DATE_TYPES.
        if (DateTimeFunction.isDateType(aDatatype) ||
            aDatatype.equals(Datatype.GDAY) ||
            aDatatype.equals(Datatype.GMONTHDAY)) {
            final XMLCalendar aCal = Literal.xmlCalendarValue(aLiteral);
            return ValueOrError.General.of(Values.literal(aCal.getDay(), Datatype.INTEGER));
        }
        else if (aDatatype == Datatype.DURATION_DAYTIME) {
            final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
            final long aMillis = DurationUtils.toMillis(aDuration);
            // Integer division truncates: P1DT23H is 169200000 ms, and dividing by 86400000 gives
            // 1 rather than rounding up to 2.
            final long aDays = aMillis / (24L * 60 * 60 * 1000);
            return ValueOrError.General.of(Values.literal(aDays, Datatype.INTEGER));
        }
        else if (aDatatype == Datatype.DURATION_YEARMONTH) {
            // A year-month duration has no day part, so the answer is the integer zero rather than
            // an error.
            return ValueOrError.Int.Zero;
        }
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Day copy() {
        return new Day(this);
    }
}
