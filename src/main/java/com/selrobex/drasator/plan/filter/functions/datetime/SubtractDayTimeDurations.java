/*
 * Implements a two-argument filter function that subtracts one day-time duration literal from
 * another and returns a duration. Evaluation first checks that both arguments are day-time
 * duration literals, then hands them to CalendarUtils.subtractDurations. If either check fails,
 * the result is the error value.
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

public final class SubtractDayTimeDurations extends AbstractFunction implements DateTimeFunction {

    public SubtractDayTimeDurations() {
        // A singleton range fixes the arity at exactly two arguments.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#subtractDayTimeDurations");
    }

    public SubtractDayTimeDurations(Expression theLeft, Expression theRight) {
        this();
        // The no-argument constructor runs first to set the arity and name; only then are the two
        // argument expressions stored, left first.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractDayTimeDurations(SubtractDayTimeDurations theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts one day-time duration from another and returns the resulting duration.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // The checks must pass before the casts below, because a value that is not a literal would
        // make the cast fail.
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) ||
            !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            return ValueOrError.Error;
        }

        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        // CalendarUtils.subtractDurations is also used by the year-month variant, so only the
        // datatype checks above separate the two functions.
        return CalendarUtils.subtractDurations(aLeft, aRight);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractDayTimeDurations copy() {
        return new SubtractDayTimeDurations(this);
    }
}
