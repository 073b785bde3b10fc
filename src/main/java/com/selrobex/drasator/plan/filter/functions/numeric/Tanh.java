/*
 * Computes the hyperbolic tangent of one numeric literal and returns a double literal. The
 * function answers to MathML, Drasator and tag IRI identifiers. A non-numeric argument, or an
 * ArithmeticException or NumberFormatException during evaluation, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>
 * From MathML:
 * <li>A qualifier that invokes the hyperbolic tangent operation. tanh a applies
 * the operation to a.
 */
public final class Tanh extends AbstractFunction implements MathFunction {
    public Tanh() {
        // Passes AbstractFunction an argument count of one, followed by the three identifiers.
        super(1,
              MathVocabulary.tanh.toString(),
              DrasatorFunctions.tanh.toString(),
              "tag:drasator:api:tanh");
    }

    private Tanh(final Tanh theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Calculates the hyperbolic tangent of a given value.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!(assertNumericLiteral(theArgs[0]))) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // Math.tanh of 0 gives 0.0, and every result lies between -1 and 1. At 20 the result
            // already rounds to exactly 1.0, so large inputs saturate instead of overflowing.
            return ValueOrError.General.of(Values.literal(Math.tanh(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        return "tanh";
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        // Double dispatch: the visitor's overload for Tanh handles this node.
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public Tanh copy() {
        return new Tanh(this);
    }
}
