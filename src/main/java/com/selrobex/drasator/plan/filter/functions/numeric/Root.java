/*
 * Computes the nth root of a literal value by raising it to the power 1/n with Math.pow. The first
 * argument is the value and the second is n.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Root extends AbstractFunction implements MathFunction {

    public Root() {
        super(2, MathVocabulary.root.toString(), LeviathanFunctions.root.toString());
    }

    private Root(final Root theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Calculates the nth root of a number.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Only literal-ness is checked here. If converting a literal to double throws
            // ArithmeticException or NumberFormatException, the catch maps that to Error.
            if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
                return ValueOrError.Error;
            }
            final Literal aVal = (Literal) theArgs[0];
            final Literal aRoot = (Literal) theArgs[1];
            // Example: 16 and 2 give 16^0.5 = 4.0. Because 1.0 / n is a double division, n = 0
            // gives an infinite exponent rather than an exception. A negative value with n = 3
            // gives NaN, since Math.pow returns NaN for a negative base with a fractional
            // exponent.
            return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aVal), 1.0 / Literal.doubleValue(aRoot))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "root";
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
    public Root copy() {
        return new Root(this);
    }
}
