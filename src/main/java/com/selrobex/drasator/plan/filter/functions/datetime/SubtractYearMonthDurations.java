/*
 * Implements a two-argument filter function that subtracts one year-month duration literal from
 * another and returns a duration. Both arguments are checked to be year-month duration literals,
 * cast, and passed to CalendarUtils.subtractDurations. A failed check gives the error value.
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

public final class SubtractYearMonthDurations extends AbstractFunction implements DateTimeFunction {

    public SubtractYearMonthDurations() {
        // The singleton range fixes the arity at exactly two arguments.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#subtractYearMonthDurations");
    }

    public SubtractYearMonthDurations(Expression theLeft, Expression theRight) {
        this();
        // this() sets up the arity and name before the two expressions are stored, left first.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractYearMonthDurations(SubtractYearMonthDurations theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts one year-month duration from another and returns the resulting duration.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // A day-time duration in either position fails here, even though the day-time variant
        // calls the same subtraction helper.
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) ||
            !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            return ValueOrError.Error;
        }

        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        // The same helper serves both duration kinds, so these datatype checks are what keep
        // day-time and year-month durations apart.
        return CalendarUtils.subtractDurations(aLeft, aRight);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractYearMonthDurations copy() {
        return new SubtractYearMonthDurations(this);
    }
}
