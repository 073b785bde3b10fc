/*
 * Implements a two-argument filter function that subtracts a year-month duration from a date-time
 * and returns a date-time. The first argument must be a date-time literal and the second a
 * year-month duration literal. Once both checks pass, they go in that order to
 * CalendarUtils.subtractDurationFromCalendar. Any other combination gives the error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Range;

public final class SubtractYearMonthDurationFromDateTime extends AbstractFunction implements DateTimeFunction {

    public SubtractYearMonthDurationFromDateTime() {
        // The singleton range allows exactly two arguments.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#subtractYearMonthDurationFromDateTime");
    }

    public SubtractYearMonthDurationFromDateTime(Expression theLeft, Expression theRight) {
        this();
        // The calendar value must be the left argument and the duration the right, matching the
        // positional checks in internalEvaluate.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractYearMonthDurationFromDateTime(SubtractYearMonthDurationFromDateTime theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts a year-month duration from a date-time and returns the resulting date-time.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // A date literal in the first position fails this check, even though the date variant uses
        // the same subtraction helper.
        if (!assertTypedLiteral(theArgs[0], Datatype.DATETIME) ||
            !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            return ValueOrError.Error;
        }

        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        // The helper is shared with the date variant, so the date-time is accepted here only
        // because of the datatype check above.
        return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractYearMonthDurationFromDateTime copy() {
        return new SubtractYearMonthDurationFromDateTime(this);
    }
}
