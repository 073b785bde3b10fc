/*
 * Raises ten to the power of one numeric literal and returns a double literal. A non-numeric
 * argument, or an ArithmeticException or NumberFormatException during evaluation, yields
 * ValueOrError.Error.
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
 * A qualifier that invokes the power operation. base applies the operation to power. The base is ten.
 */
public final class Ten extends AbstractFunction implements MathFunction {
    public Ten() {
        // Passes AbstractFunction an argument count of one, with the MathML pow10 name and the
        // Leviathan identifier.
        super(1, MathVocabulary.pow10.toString(),
                 LeviathanFunctions.ten.toString());
    }

    private Ten(final Ten theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Returns the base to the power of 10, that is, base^10.";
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

            // The argument is the exponent and ten is the base: 2 gives 100.0, and -1 gives 0.1.
            // Above about 308.25 the result overflows to Infinity instead of throwing.
            return ValueOrError.General.of(Values.literal(Math.pow(10, Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
    	return "ten";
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
    public Ten copy() {
        return new Ten(this);
    }
}
