/*
 * Implements a one-argument filter function that returns the timezone offset of a date or time
 * literal as a day-time duration literal. The offset in minutes is read from the parsed calendar,
 * converted to milliseconds and wrapped as a duration. A literal with no timezone, a wrong
 * datatype or an unparsable value gives the error value.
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
import java.util.concurrent.TimeUnit;

/**
 * The XPath Timezone Function.
 */
public final class Timezone extends AbstractFunction implements DateTimeFunction {

    public Timezone() {
        // Arity is one; besides "TIMEZONE", the three XPath timezone-from-dateTime, -date and
        // -time function IRIs are passed to the superclass as further names.
        super(1, "TIMEZONE", XPathFunctions.timezone_from_dateTime.toString(), XPathFunctions.timezone_from_date.toString(), XPathFunctions.timezone_from_time.toString());
    }

    public Timezone(List<Expression> theArgs) {
        this();

        setArgs(theArgs);
    }

    private Timezone(Timezone theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the timezone information for given literal as an xsd:dayTimeDuration.";
    }

    @Override
    public String toString() {
        // toString returns the bare keyword rather than any of the XPath IRIs given to the
        // constructor.
        return "TIMEZONE";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Only literals accepted by DateTimeFunction.isDateTimeType get past this point; anything
        // else is an error without any parsing.
        if (!assertLiteral(theArgs[0], DateTimeFunction::isDateTimeType)) {
            return ValueOrError.Error;
        }

        try {
            Literal aLiteral = (Literal) theArgs[0];
            XMLCalendar aCal = Literal.xmlCalendarValue(aLiteral);
            // The offset is in minutes, with Integer.MIN_VALUE marking that the calendar has no
            // timezone.
            final int aTimezoneOffset = aCal.getTimezone();
            // only a literal that defines a timezone yields a duration
            if (Integer.MIN_VALUE != aTimezoneOffset) {
                // An offset of -300 minutes becomes -18,000,000 ms, which DurationUtils wraps as a
                // negative five-hour day-time duration.
                return ValueOrError.General.of(Values
                        .literal(DurationUtils.newDurationDayTime(TimeUnit.MINUTES.toMillis(aTimezoneOffset)),
                                Datatype.DURATION_DAYTIME));
            }
        } catch (IllegalArgumentException e) {
            // nop - we will generate an error for the illegal literal
        }
        // Reached both for a literal with no timezone and for a malformed literal that made
        // parsing throw.
        return ValueOrError.Error;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Timezone copy() {
        return new Timezone(this);
    }
}
