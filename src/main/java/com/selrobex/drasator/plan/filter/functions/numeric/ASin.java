/*
 * Computes the arc sine of one numeric literal with Math.asin and returns the result in radians as
 * a double literal. A non-numeric argument makes evaluation return Error rather than throw.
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

public final class ASin extends AbstractFunction implements MathFunction {

    public ASin() {
        // One argument, with three identifiers for the function passed to the base class.
        super(1, MathVocabulary.asin.toString(), XPathMathFunctions.asin.toString(), LeviathanFunctions.aSin.toString());
    }

    private ASin(ASin theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the arc sine of a number, in radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            // Guards the cast that follows.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // Inputs outside -1..1 make Math.asin return NaN, so asin(2) is a NaN literal rather
            // than Error. asin(1) gives π/2 ≈ 1.5708.
            return ValueOrError.General.of(Values.literal(Math.asin(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "asin";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public ASin copy() {
        return new ASin(this);
    }

}
