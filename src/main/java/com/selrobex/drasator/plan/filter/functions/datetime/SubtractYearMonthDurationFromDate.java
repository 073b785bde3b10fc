/*
 * Implements a two-argument filter function that subtracts a year-month duration from a date and
 * returns a date. The first argument must be a date literal and the second a year-month duration
 * literal. Both are then passed in that order to CalendarUtils.subtractDurationFromCalendar. A
 * wrong type in either position gives the error value.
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

public final class SubtractYearMonthDurationFromDate extends AbstractFunction implements DateTimeFunction {

    public SubtractYearMonthDurationFromDate() {
        // Range.closed(2, 2) admits only the value 2, so it has the same effect as the singleton
        // ranges used by the sibling functions.
        super(Range.closed(2, 2), "http://www.w3.org/2003/11/swrlb#subtractYearMonthDurationFromDate");
    }

    public SubtractYearMonthDurationFromDate(Expression theLeft, Expression theRight) {
        this();
        // The argument order matters: the date comes first and the duration second, and the type
        // check in internalEvaluate expects them in that order.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractYearMonthDurationFromDate(SubtractYearMonthDurationFromDate theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts a year-month duration from a date and returns the resulting date.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Swapped arguments, such as a duration first, fail this check and give the error value
        // rather than being reordered.
        if (!assertTypedLiteral(theArgs[0], Datatype.DATE) ||
            !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            return ValueOrError.Error;
        }

        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        // The date-time variant uses the same helper; only the first argument's datatype check
        // differs.
        return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractYearMonthDurationFromDate copy() {
        return new SubtractYearMonthDurationFromDate(this);
    }
}
