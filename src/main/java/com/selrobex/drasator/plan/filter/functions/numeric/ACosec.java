/*
 * Computes the arc cosecant of one numeric literal as asin(1/x) and returns a double literal in
 * radians. A non-numeric argument gives Error, and toString supplies the operator text.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ACosec extends AbstractFunction implements MathFunction {

    public ACosec() {
        // One argument, with two identifiers for the function passed to the base class.
        super(1, MathVocabulary.acosec.toString(), LeviathanFunctions.aCosec.toString());
    }

    private ACosec(ACosec theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc cosecant of a number in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // The division is in double, so x = 0 gives Infinity and asin returns NaN instead of
            // throwing. For |x| < 1 the reciprocal exceeds 1 and the result is also NaN. Example:
            // x = 2 gives asin(0.5) ≈ 0.5236.
            return ValueOrError.General.of(Values.literal(Math.asin(1.0d / Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "cosec-1";
    }

    @Override
    public String getOpString() {
        // The operator string and toString share the same "cosec-1" text.
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ACosec copy() {
        return new ACosec(this);
    }
}
