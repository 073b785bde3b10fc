/*
 * Has the same shape as the day-time divider, except that the first argument must be typed as a
 * year-month duration. The division itself is delegated to CalendarUtils.divideDurationByNumber. A
 * failed type check gives ValueOrError.Error.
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

public final class DivideYearMonthDuration extends AbstractFunction implements DateTimeFunction {

    public DivideYearMonthDuration() {
        // Range.singleton(2) fixes the arity at exactly two, the same count that the day-time
        // divider passes as a plain int.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#divideYearMonthDuration");
    }

    public DivideYearMonthDuration(final Expression theLeft, final Expression theRight) {
        this();
        this.mArgs = new Expression[] { theLeft, theRight };
    }

    private DivideYearMonthDuration(final DivideYearMonthDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Divides a year-month duration by a numeric value.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The typed check is on the exact datatype, so a day-time duration in the first slot falls
        // through to Error here.
        if (assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) &&
            assertNumericLiteral(theArgs[1])) {
            return CalendarUtils.divideDurationByNumber((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        else {
            return ValueOrError.Error;
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DivideYearMonthDuration copy() {
        return new DivideYearMonthDuration(this);
    }
}
