/*
 * Converts a single numeric argument from degrees to radians and returns it as a double literal,
 * or the shared error value when the argument is not numeric or cannot be read as a number. The
 * superclass takes the arity and the names from the constructor and passes the evaluated argument
 * values to internalEvaluate.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Converts degrees to radians.
 */
public final class ToRadians extends AbstractFunction implements MathFunction {
    public ToRadians() {
        // The arity is fixed at one, and the array lists every name this one implementation
        // answers to.
        super(1, new String[]{MathVocabulary.radians.toString(),
                              DrasatorFunctions.toRadians.toString(),
                              "tag:drasator:api:toRadians",
                              LeviathanFunctions.degrees_to_radians.toString()});
    }

    private ToRadians(final ToRadians theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Converts degrees to radians.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            // A non-numeric argument yields the error value instead of an exception; for example,
            // 180 becomes about 3.14159 through Math.toRadians.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            return ValueOrError.General.of(Values.literal(Math.toRadians(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException|NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "toRadians";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ToRadians copy() {
        return new ToRadians(this);
    }
}
