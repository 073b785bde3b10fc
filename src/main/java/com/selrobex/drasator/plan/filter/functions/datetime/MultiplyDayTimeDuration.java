/*
 * Implements the SWRL multiplyDayTimeDuration built-in for filter expressions. Evaluation first
 * checks that the first argument is a day-time duration literal and the second is a numeric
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
 * Multiplies a DayTimeDuration literal by a numeric value.
 *
 *
 */
public final class MultiplyDayTimeDuration extends AbstractFunction implements DateTimeFunction {

    public MultiplyDayTimeDuration() {
        // Range.singleton(2) admits exactly two arguments, and the single name is the SWRL
        // built-in IRI.
        super(Range.singleton(2),
                new String[]{"http://www.w3.org/2003/11/swrlb#multiplyDayTimeDuration"});
    }

    public MultiplyDayTimeDuration(Expression theLeft, Expression theRight) {
        this();
        // Stores the operands in order: duration first, multiplier second, matching the checks in
        // internalEvaluate.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private MultiplyDayTimeDuration(MultiplyDayTimeDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Multiplies a day-time duration by a numeric value to produce a new duration.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Argument order matters here; a swapped call such as (2, PT1H) fails the first check and
        // yields Error.
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) ||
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
    public MultiplyDayTimeDuration copy() {
        return new MultiplyDayTimeDuration(this);
    }
}
