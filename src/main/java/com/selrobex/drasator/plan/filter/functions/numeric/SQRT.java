/*
 * Computes the square root of one numeric literal as a double literal. The function answers to
 * MathML, XPath math, Jena ARQ and Leviathan identifiers. A non-numeric argument yields
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>From MathML:</p>
 * A qualifier that invokes the square root operation. sqrt a applies the operation to a.
 */
public final class SQRT extends AbstractFunction implements MathFunction {
    public SQRT() {
        // Passes AbstractFunction an argument count of one, followed by the four identifiers.
        super(1, MathVocabulary.sqrt.toString(),
                 XPathMathFunctions.sqrt.toString(),
                 "http://jena.hpl.hp.com/ARQ/function#sqrt",
                 LeviathanFunctions.sqrt.toString());
    }

    private SQRT(final SQRT theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Returns the square root of a number.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Guards the Literal cast below.
        if (!(assertNumericLiteral(theArgs[0]))) {
            return ValueOrError.Error;
        }

        Literal aArg = (Literal) theArgs[0];
        // Math.sqrt works in double, so every numeric input type gives a double result: 16 gives
        // 4.0. There is no try block here, and a negative input gives a NaN literal rather than
        // ValueOrError.Error.
        return ValueOrError.General.of(Values.literal(Math.sqrt(Literal.doubleValue(aArg))));
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public SQRT copy() {
        // Duplicates this node through the private copy constructor.
        return new SQRT(this);
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        // The operator text is written in upper case as "SQRT".
        return "SQRT";
    }
}
