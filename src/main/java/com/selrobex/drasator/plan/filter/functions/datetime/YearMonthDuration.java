/*
 * Implements a filter function that builds a year-month duration literal from an integer year
 * count, an integer month count and an optional boolean sign flag. Without the flag the duration
 * is positive. With a third argument, the sign comes from that argument only when it is a boolean
 * literal. Non-integer counts, or a NumberFormatException while building the duration, give the
 * error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.Duration;

import shadow.com.google.common.google.common.collect.Range;

public final class YearMonthDuration extends AbstractFunction implements DateTimeFunction {

    YearMonthDuration() {
        // The closed range 2 to 3 makes the sign flag an optional third argument.
        super(Range.closed(2, 3), "http://www.w3.org/2003/11/swrlb#yearMonthDuration");
    }

    public YearMonthDuration(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }

    private YearMonthDuration(final YearMonthDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Creates a yearMonthDuration literal from given year and month values.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Only the first two arguments must be integer literals; the optional third is checked
        // separately below.
        if (!assertIntegerLiteral(theArgs[0]) || !assertIntegerLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        Literal aYear = (Literal) theArgs[0];
        Literal aMonth = (Literal) theArgs[1];
        // The duration starts as positive only when there are two arguments. With three, it starts
        // as negative and stays so unless the flag below says otherwise.
        boolean aIsPositive = theArgs.length != 3;

        // Check to see if we have a positive or negative duration
        if (!aIsPositive && assertTypedLiteral(theArgs[2], Datatype.BOOLEAN)) {
            // For (1, 6, true) the result is positive and for (1, 6, false) negative. A third
            // argument that is not a boolean literal fails the check, so the duration stays
            // negative.
            aIsPositive = Literal.booleanValue((Literal) theArgs[2]);
        }

        try {
            // The sign and the two counts go to DurationUtils in that order, and the result is
            // typed explicitly as a year-month duration.
            Duration theDuration = DurationUtils.newDurationYearMonth(aIsPositive,
                                                                      Literal.longValue(aYear),
                                                                      Literal.longValue(aMonth));
            return ValueOrError.General.of(Values.literal(theDuration,
                                                          Datatype.DURATION_YEARMONTH));
        }
        catch (final NumberFormatException nfe) {
            // Couldn't parse the input
            return ValueOrError.Error;
        }
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public YearMonthDuration copy() {
        return new YearMonthDuration(this);
    }

}
