/*
 * Implements a filter function that builds a time value from an integer hour, an integer minute, a
 * decimal second and an optional timezone string. The whole seconds and the fractional part are
 * set separately on a fresh XMLGregorianCalendar. A timezone name or signed offset is turned into
 * minutes through java.util.TimeZone. Wrongly typed arguments give the error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.collect.Range;

public final class Time extends AbstractFunction implements DateTimeFunction {
    public Time() {
        // The closed range 3 to 4 allows the timezone string as an optional fourth argument.
        super(Range.closed(3, 4), Values.iri("http://www.w3.org/2003/11/swrlb#time").toString());
    }

    public Time(final List<Expression> theArgs) {
        this();
        
        setArgs(theArgs);
    }
    
    private Time(final Time theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Creates a time value from the provided hours, minutes, and seconds.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {

        if (!assertTypedLiteral(theArgs[0], Datatype.INTEGER) ||
            !assertTypedLiteral(theArgs[1], Datatype.INTEGER) ||
            !assertTypedLiteral(theArgs[2], Datatype.DECIMAL)) {
            return ValueOrError.Error;
        }

        Literal aHour = (Literal) theArgs[0];
        Literal aMinute = (Literal) theArgs[1];
        Literal aSecond = (Literal) theArgs[2];
        Literal aTZ = null;

        // With only three arguments, aTZ stays null and no timezone is set on the calendar.
        if (theArgs.length == 4) {
            if (!assertStringLiteral(theArgs[3])) {
                return ValueOrError.Error;
            } else {
                aTZ = (Literal) theArgs[3];
            }
        }


        // A calendar made with no arguments has every field undefined; only the time fields and
        // perhaps the timezone get set below.
        XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();

        BigDecimal aSecondValue = Literal.decimalValue(aSecond);

        date.setHour(Literal.intValue(aHour));
        date.setMinute(Literal.intValue(aMinute));
        // intValue drops the fraction, so 12.75 sets 12 whole seconds; the remaining 0.75 is
        // restored as the fractional second further down.
        date.setSecond(aSecondValue.intValue());

        if (aTZ != null) {
            String aTZValue = aTZ.label();
            // A bare offset such as "+05:30" becomes "GMT+05:30" so TimeZone.getTimeZone can parse
            // it; names without a sign are passed unchanged.
            if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
                aTZValue = "GMT" + aTZValue;
            }
            // getRawOffset gives milliseconds without daylight saving, so "GMT+05:30" gives
            // 19,800,000 ms, which is 330 minutes. TimeZone.getTimeZone falls back to GMT for an
            // unrecognised ID, which gives an offset of 0.
            date.setTimezone((int)TimeUnit.MILLISECONDS
                    .toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
        }

        BigDecimal difference = aSecondValue.subtract(
                                    new BigDecimal(date.getSecond()));

        // A whole-number second such as 12.0 leaves the difference at zero, so no fractional
        // second is set at all.
        if (difference.compareTo(BigDecimal.ZERO) != 0) {
            date.setFractionalSecond(difference);
        }

        return ValueOrError.General.of(Values.literal(date));
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Time copy() {
        return new Time(this);
    }

}
