/*
 * Returns 1 divided by a single numeric literal, computed in double arithmetic, with Error for
 * non-numeric input.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Reciprocal extends AbstractFunction implements MathFunction {

    public Reciprocal() {
        // Declared with one argument, the only position internalEvaluate reads.
        super(1, MathVocabulary.reciprocal.toString(), LeviathanFunctions.reciprocal.toString());
    }

    private Reciprocal(final Reciprocal theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the reciprocal of a number, that is, 1 divided by the number.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Only numeric literals pass this check, so the cast below cannot meet any other kind
            // of value.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            final Literal aArg = (Literal) theArgs[0];
            // Example: 4 gives 0.25. The division is floating-point, so 0 does not raise
            // ArithmeticException. It yields Infinity, or -Infinity for -0.0, instead of Error.
            return ValueOrError.General.of(Values.literal(1.0 / Literal.doubleValue(aArg)));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "reciprocal";
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Reciprocal copy() {
        return new Reciprocal(this);
    }
}
