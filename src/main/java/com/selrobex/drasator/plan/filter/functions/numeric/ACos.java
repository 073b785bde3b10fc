/*
 * Computes the arc cosine of one numeric literal with Math.acos and returns it as a double literal
 * in radians. A non-numeric argument, or a failure while reading the literal, gives
 * ValueOrError.Error instead of an exception.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ACos extends AbstractFunction implements MathFunction {

    public ACos() {
        // Declares exactly one argument and hands the base class three alternative identifiers for
        // the function.
        super(1, MathVocabulary.acos.toString(), XPathMathFunctions.acos.toString(), LeviathanFunctions.aCos.toString());
    }

    private ACos(ACos theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc cosine of a number in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            // The cast on the next line relies on this check passing.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // Math.acos returns NaN rather than throwing for inputs outside -1..1, so acos(2)
            // yields a NaN literal, not Error; acos(0.5) gives about 1.0472.
            return ValueOrError.General.of(Values.literal(Math.acos(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "acos";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ACos copy() {
        return new ACos(this);
    }

}
