/*
 * Implements the SWRL multiplyYearMonthDuration built-in for filter expressions. Evaluation first
 * checks that the first argument is a year-month duration literal and the second is a numeric
 * literal. Both are then passed to CalendarUtils.multiplyDuration, whose result is returned
 * unchanged. A failed type check yields Error before any multiplication runs.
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

/**
 * Multiplies a YearMonthDuration literal by a numeric value.
 *
 *
 */
public final class MultiplyYearMonthDuration extends AbstractFunction implements DateTimeFunction {

    public MultiplyYearMonthDuration() {
        // Range.singleton(2) admits exactly two arguments, and the single name is the SWRL
        // built-in IRI.
        super(Range.singleton(2),
                new String[]{"http://www.w3.org/2003/11/swrlb#multiplyYearMonthDuration"});
    }

    public MultiplyYearMonthDuration(Expression theLeft, Expression theRight) {
        this();
        // Stores the operands in order: duration first, multiplier second, matching the checks in
        // internalEvaluate.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private MultiplyYearMonthDuration(MultiplyYearMonthDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Multiplies a year-month duration by a numeric value to produce a new duration.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Argument order matters here; a day-time duration, or a number in first position, fails
        // the first check and yields Error.
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) ||
                !assertNumericLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        return CalendarUtils.multiplyDuration((Literal)theArgs[0], (Literal) theArgs[1]);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public MultiplyYearMonthDuration copy() {
        return new MultiplyYearMonthDuration(this);
    }
}
