/*
 * Implements a two-argument filter function that subtracts one time literal from another and
 * returns the difference as a duration. Both arguments are checked to be time literals before they
 * are cast and passed to CalendarUtils.subtractCalendars. Any other argument type gives the error
 * value.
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

public final class SubtractTimes extends AbstractFunction implements DateTimeFunction {

    public SubtractTimes() {
        // The singleton range allows exactly two arguments.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#subtractTimes");
    }

    public SubtractTimes(Expression theLeft, Expression theRight) {
        this();
        // this() runs first so the arity and name exist before the left and right expressions are
        // stored in that order.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractTimes(SubtractTimes theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts one time from another and returns the resulting duration.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Both arguments must be time literals; the casts below depend on this check having
        // passed.
        if (!assertTypedLiteral(theArgs[0], Datatype.TIME) ||
            !assertTypedLiteral(theArgs[1], Datatype.TIME)) {
            return ValueOrError.Error;
        }

        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        // The calendar subtraction returns a duration rather than a time, so the result type
        // differs from the argument type.
        return CalendarUtils.subtractCalendars(aLeft, aRight);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractTimes copy() {
        return new SubtractTimes(this);
    }
}
