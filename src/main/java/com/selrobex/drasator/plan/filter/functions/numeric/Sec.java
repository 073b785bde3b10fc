/*
 * Computes the secant of an angle given in radians, as the reciprocal of its cosine, and returns a
 * double literal. A non-numeric argument, or an ArithmeticException or NumberFormatException
 * during evaluation, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>From MathML:</p>
 * A qualifier that invokes the secant operation.
 */
public final class Sec extends AbstractFunction implements MathFunction {

    public Sec() {
        // Passes AbstractFunction an argument count of one, with the MathML and Leviathan
        // identifiers.
        super(1, MathVocabulary.sec.toString(),
                 LeviathanFunctions.sec.toString());
    }

    /**
     * Convenience constructor that wraps the single argument expression in a list for setArgs.
     */
    public Sec(final Expression theArg) {
        this();

        setArgs(Lists.newArrayList(theArg));
    }

    private Sec(final Sec theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Calculates the secant of an angle in radians.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!(assertNumericLiteral(theArgs[0]))) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // The division is done in double, which gives infinity instead of an
            // ArithmeticException. An input of 0 gives 1.0, Math.PI gives -1.0, and a cosine of
            // exactly zero would give Infinity.
            return ValueOrError.General.of(Values.literal(1 / Math.cos(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }


    }
    /** {@inheritDoc} */
    @Override
    public String toString() {
    	return "sec";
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
    public Sec copy() {
        return new Sec(this);
    }
}
