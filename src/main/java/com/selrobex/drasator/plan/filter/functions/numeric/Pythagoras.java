/*
 * Computes the hypotenuse sqrt(a² + b²) from two non-negative literal side lengths. It returns
 * Error for a non-literal, a negative side or a failed numeric conversion.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Pythagoras extends AbstractFunction implements MathFunction {

    public Pythagoras() {
        super(2, MathVocabulary.pythagoras.toString(), LeviathanFunctions.pythagoras.toString());
    }

    private Pythagoras(final Pythagoras theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Calculates the length of the hypotenuse of a right-angled triangle given the lengths of the other two sides.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Both sides must be literals, and the casts below depend on this check.
            if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
                return ValueOrError.Error;
            }
            final Literal aSideA = (Literal) theArgs[0];
            final Literal aSideB = (Literal) theArgs[1];
            // Rejects a negative side even though squaring would hide the sign, so (-3, 4) gives
            // Error rather than 5.0. Zero is accepted, so (0, 4) gives 4.0.
            if (Literal.doubleValue(aSideA) < 0 || Literal.doubleValue(aSideB) < 0) {
                return ValueOrError.Error;
            }
            // Each side is converted to double and squared by multiplying it by itself. Example: 3
            // and 4 give sqrt(9 + 16) = 5.0. Very large sides can overflow the sum to Infinity,
            // which Math.sqrt returns unchanged.
            return ValueOrError.General.of(Values.literal(Math.sqrt(Literal.doubleValue(aSideA) * Literal.doubleValue(aSideA) + Literal.doubleValue(aSideB) * Literal.doubleValue(aSideB))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "pythagoras";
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
    public Pythagoras copy() {
        return new Pythagoras(this);
    }
}
