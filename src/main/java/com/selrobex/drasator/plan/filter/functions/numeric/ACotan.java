/*
 * Computes the arc cotangent of one numeric literal as atan(1/x) and returns a double literal in
 * radians. A non-numeric argument returns Error, and the operator text comes from toString.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ACotan extends AbstractFunction implements MathFunction {

    public ACotan() {
        super(1, MathVocabulary.acotan.toString(), LeviathanFunctions.aCotan.toString());
    }

    private ACotan(ACotan theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc cotangent of a number in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // Because of double division, x = 0 gives atan(Infinity) = π/2 ≈ 1.5708 with no
            // exception. x = 1 gives π/4 ≈ 0.7854, and x = -1 gives -π/4, since atan keeps the
            // sign of the reciprocal.
            return ValueOrError.General.of(Values.literal(Math.atan(1.0d / Literal.doubleValue(aArg))));
        } catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    /**
     * Also serves as the operator string through getOpString.
     */
    public String toString() {
        return "cotan-1";
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ACotan copy() {
        return new ACotan(this);
    }
}
