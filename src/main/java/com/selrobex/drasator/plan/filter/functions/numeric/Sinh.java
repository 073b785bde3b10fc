/*
 * Computes the hyperbolic sine of one numeric literal and returns a double literal. The function
 * answers to MathML, Drasator and tag IRI identifiers. A non-numeric argument, or an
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
 * <p>From MathML:</p>
 * A qualifier that invokes hyperbolic sine.
 */
public final class Sinh extends AbstractFunction implements MathFunction {

    public Sinh() {
        // Passes AbstractFunction an argument count of one, followed by the three identifiers.
        super(1,
              MathVocabulary.sinh.toString(),
              DrasatorFunctions.sinh.toString(),
              "tag:drasator:api:sinh");
    }

    private Sinh(final Sinh theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Returns the hyperbolic sine of a number.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!(assertNumericLiteral(theArgs[0]))) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // Math.sinh of 0 gives 0.0, and 1 gives about 1.1752. Past about 710 in magnitude the
            // result overflows to positive or negative Infinity rather than throwing.
            return ValueOrError.General.of(Values.literal(Math.sinh(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        return "sinh";
    }

    /**
     * Double dispatch: the visitor's overload for Sinh handles this node.
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Sinh copy() {
        return new Sinh(this);
    }
}
