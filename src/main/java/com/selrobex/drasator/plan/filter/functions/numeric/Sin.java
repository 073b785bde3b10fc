/*
 * Computes the sine of an angle given in radians and returns a double literal. The function
 * answers to MathML, XPath math, SWRL built-in and Leviathan identifiers. A non-numeric argument,
 * or an ArithmeticException or NumberFormatException during evaluation, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>From MathML:</p>
 * A qualifier that invokes sine.
 */
public final class Sin extends AbstractFunction implements MathFunction {

    public Sin() {
        // Passes AbstractFunction an argument count of one, followed by the four identifiers.
        super(1, MathVocabulary.sin.toString(),
                 XPathMathFunctions.sin.toString(),
                 SWRLB.sin.toString(),
                 LeviathanFunctions.sin.toString());
    }

    /**
     * Convenience constructor that wraps the single argument expression in a list for setArgs.
     */
    public Sin(final Expression theArg) {
        this();

        setArgs(Lists.newArrayList(theArg));
    }

    private Sin(final Sin theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Calculates the sine of an angle in radians.";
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

            // The argument is converted to double before Math.sin, so Math.PI/2 gives 1.0. Math.PI
            // gives about 1.2246e-16 rather than 0, because pi is itself rounded in double.
            return ValueOrError.General.of(Values.literal(Math.sin(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }


    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
    	return "sin";
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        // Returns the same text as toString, but as a separate literal, so editing one leaves the
        // other unchanged.
        return "sin";
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public Sin copy() {
        return new Sin(this);
    }
}
