/*
 * Computes the arc tangent of one numeric literal with Math.atan and returns radians as a double
 * literal. It returns Error for a non-numeric argument.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ATan extends AbstractFunction implements MathFunction {

    public ATan() {
        // One argument, with two identifiers for the function passed to the base class.
        super(1, MathVocabulary.atan.toString(), XPathMathFunctions.atan.toString());
    }

    private ATan(ATan theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc tangent of a number, in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];


            // Math.atan accepts any double, so every non-NaN input gives a result within
            // -π/2..π/2. For example, atan(1) ≈ 0.7854 and an infinite input gives ±1.5708.
            return ValueOrError.General.of(Values.literal(Math.atan(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "atan";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ATan copy() {
        return new ATan(this);
    }

}
