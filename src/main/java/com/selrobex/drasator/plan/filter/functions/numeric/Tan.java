/*
 * Computes the tangent of an angle given in radians and returns a double literal. The function
 * answers to MathML, XPath math and SWRL built-in identifiers. A non-numeric argument, or an
 * ArithmeticException or NumberFormatException during evaluation, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>From MathML:</p>
 * A qualifier that invokes tangent.
 */
public final class Tan extends AbstractFunction implements MathFunction {

    public Tan() {
        // Passes AbstractFunction an argument count of one, followed by the three identifiers.
        super(1, MathVocabulary.tan.toString(),
                 XPathMathFunctions.tan.toString(),
                 SWRLB.tan.toString());
    }


    /**
     * Convenience constructor that wraps the single argument expression in a list for setArgs.
     */
    public Tan(final Expression theArg) {

        this();

        setArgs(Lists.newArrayList(theArg));
    }


    private Tan(final Tan theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Calculates the tangent of a given angle in radians.";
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

            // Works in double, so Math.PI/4 gives 0.9999999999999999. Math.PI/2 gives about
            // 1.633e16 rather than Infinity, because pi/2 is not exact in double.
            return ValueOrError.General.of(Values.literal(Math.tan(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
        
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        // The operator text is the lower-case name "tan".
        return "tan";
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public Tan copy() {
        return new Tan(this);
    }

}
