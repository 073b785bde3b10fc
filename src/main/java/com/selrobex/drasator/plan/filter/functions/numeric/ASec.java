/*
 * Computes the arc secant of one numeric literal as acos(1/x) and returns a double literal in
 * radians. It returns Error when the argument is not a numeric literal or cannot be read.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ASec extends AbstractFunction implements MathFunction {

    public ASec() {
        super(1, MathVocabulary.asec.toString(), LeviathanFunctions.aSec.toString());
    }

    private ASec(ASec theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc secant of a number in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // For |x| < 1 the reciprocal falls outside -1..1 and Math.acos returns NaN. x = 0
            // gives Infinity and also NaN, since double division does not throw. Example: x = 2
            // gives acos(0.5) ≈ 1.0472.
            return ValueOrError.General.of(Values.literal(Math.acos(1.0d / Literal.doubleValue(aArg))));
        } catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "sec-1";
    }

    @Override
    public String getOpString() {
        // Uses the same "sec-1" text as toString.
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ASec copy() {
        return new ASec(this);
    }
}
