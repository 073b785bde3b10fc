/*
 * Implements the SWRL subtractDayTimeDurationFromDate built-in for filter expressions. Evaluation
 * requires a date literal first and a day-time duration literal second. It then passes both to the
 * shared CalendarUtils.subtractDurationFromCalendar helper, whose result is returned unchanged. A
 * failed type check yields Error without calling the helper.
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
 * Subtracts a day-time duration from a date literal value.
 *
 *
 */
public final class SubtractDayTimeDurationFromDate extends AbstractFunction implements DateTimeFunction {

    public SubtractDayTimeDurationFromDate() {
        // Range.singleton(2) admits exactly two arguments, and the single name is the SWRL
        // built-in IRI.
        super(Range.singleton(2),
                new String[]{"http://www.w3.org/2003/11/swrlb#subtractDayTimeDurationFromDate"});
    }

    public SubtractDayTimeDurationFromDate(Expression theLeft, Expression theRight) {
        this();
        // Stores the operands in order: date first, duration second, matching the checks in
        // internalEvaluate.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractDayTimeDurationFromDate(SubtractDayTimeDurationFromDate theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Subtracts a day-time duration from a date and returns the resulting date.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The order is fixed, so a call with the duration first fails the date check and yields
        // Error.
        if (!assertTypedLiteral(theArgs[0], Datatype.DATE) ||
                !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            return ValueOrError.Error;
        }

        // The dateTime and time variants use this same helper, so a change to it affects all three
        // functions.
        return CalendarUtils.subtractDurationFromCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractDayTimeDurationFromDate copy() {
        return new SubtractDayTimeDurationFromDate(this);
    }
}
