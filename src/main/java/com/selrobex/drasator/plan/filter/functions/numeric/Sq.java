/*
 * Squares one numeric literal and returns the result as a double literal. A non-numeric argument,
 * or an ArithmeticException or NumberFormatException during evaluation, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>From MathML:</p>
 * A qualifier that invokes the square operation. sq a applies the operation to a. The exponent is 2.
 */
public final class Sq extends AbstractFunction implements MathFunction {
    public Sq() {
        // Passes AbstractFunction an argument count of one, with the MathML pow2 name and the
        // Leviathan sq identifier.
        super(1, MathVocabulary.pow2.toString(), 
                 LeviathanFunctions.sq.toString());
    }

    private Sq(final Sq theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Returns the base to the power of 2, that is, base^2.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Guards the Literal cast below.
            if (!(assertNumericLiteral(theArgs[0]))) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // Math.pow returns a double even for an integer input, so -3 gives 9.0. A magnitude
            // above about 1.34e154 overflows to Infinity instead of throwing.
            return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aArg), 2)));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
    	return "sq";
    }
    
    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        // Delegates to toString, so the operator text and the printed name stay the same string.
        return toString();
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public Sq copy() {
        return new Sq(this);
    }
}
