/*
 * Defines the two-argument function that sums two day-time durations. Both arguments must be
 * day-time duration literals. CalendarUtils.addDurations then requires both to share an ordered
 * duration type and, for day-time ones, adds their DurationUtils.toMillis values and builds a new
 * day-time duration from the total.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class AddDayTimeDurations extends AbstractFunction implements DateTimeFunction {

	public AddDayTimeDurations() {
		super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurations");
	}

    public AddDayTimeDurations(final Expression theLeft, final Expression theRight) {
        this();

        mArgs = new Expression[]{theLeft, theRight};
    }

    private AddDayTimeDurations(AddDayTimeDurations theExpr) {
        super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Adds two day-time durations and returns the result.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            return ValueOrError.Error;
        }

        // Mixed kinds never reach the sum: a year-month argument already fails the check above,
        // and addDurations would also return Error for differing types.
        return CalendarUtils.addDurations((Literal) theArgs[0], (Literal) theArgs[1]);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddDayTimeDurations copy() {
        return new AddDayTimeDurations(this);
    }
}
