/*
 * Divides a day-time duration literal by a numeric literal. It first checks that the first
 * argument is typed as a day-time duration and the second is numeric. It then passes both to
 * CalendarUtils.divideDurationByNumber and returns that result unchanged. Any other combination of
 * arguments gives ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class DivideDayTimeDuration extends AbstractFunction implements DateTimeFunction {

    public DivideDayTimeDuration() {
        super(2, "http://www.w3.org/2003/11/swrlb#divideDayTimeDuration");
    }

    public DivideDayTimeDuration(final Expression theLeft, final Expression theRight) {
        this();
        // This constructor assigns mArgs directly instead of calling setArgs, filling exactly the
        // two slots that the arity of 2 expects.
        this.mArgs = new Expression[] { theLeft, theRight };
    }

    private DivideDayTimeDuration(final DivideDayTimeDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Divides a day-time duration by a numeric value.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both checks must pass before the casts in the call below are reached.
        if (assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) &&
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
    public DivideDayTimeDuration copy() {
        return new DivideDayTimeDuration(this);
    }
}
