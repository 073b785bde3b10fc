/*
 * Implements the SWRL subtractDates built-in for filter expressions. Evaluation requires both
 * arguments to be xsd:date literals. It passes them, first then second, to
 * CalendarUtils.subtractCalendars and returns that result unchanged. Any other argument type
 * yields Error without calling the helper.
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
 * Subtracts one date literal value from another.
 *
 *
 */
public final class SubtractDates extends AbstractFunction implements DateTimeFunction {

    public SubtractDates() {
        // Range.singleton(2) admits exactly two arguments, and the single name is the SWRL
        // built-in IRI.
        super(Range.singleton(2),
                new String[]{"http://www.w3.org/2003/11/swrlb#subtractDates"});
    }

    public SubtractDates(Expression theLeft, Expression theRight) {
        this();
        // Stores the operands in order, so the first is the date that the second is subtracted
        // from.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private SubtractDates(SubtractDates theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both checks must pass; if either operand is a dateTime or time rather than a date,
        // evaluation gives Error.
        if (!assertTypedLiteral(theArgs[0], Datatype.DATE) ||
                !assertTypedLiteral(theArgs[1], Datatype.DATE)) {
            return ValueOrError.Error;
        }

        return CalendarUtils.subtractCalendars((Literal)theArgs[0], (Literal) theArgs[1]);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractDates copy() {
        return new SubtractDates(this);
    }
}
