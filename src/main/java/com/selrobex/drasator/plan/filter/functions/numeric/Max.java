/*
 * Returns whichever of two literal arguments is larger when both are read as doubles. The argument
 * literal itself is returned, not a new one, so the result keeps its datatype and lexical form. A
 * non-literal argument yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * <p>Returns the maximum value of two numeric values.</p>
 *
 *
 */
public final class Max extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    public Max() {
        // Fixed at two arguments and registered under the math vocabulary, XPath and ARQ max
        // names.
        super(2, new String[] {MathVocabulary.max.toString(),
                XPathFunctions.max.toString(),
                              "http://jena.hpl.hp.com/ARQ/function#max"});
    }

    public Max(final Max theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the maximum value of two numeric values.";
    }

    @Override
    public String getOpString() {
        return "MAX";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both arguments must be literals before they can be cast and read as doubles.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];
        // Doubles.compare follows Double.compare: equal values, such as integer 2 and double 2.0,
        // return the right argument, and NaN counts as larger than every number, so a NaN on the
        // left wins.
        return ValueOrError.General.of(Doubles.compare(Literal.doubleValue(aLeft), Literal.doubleValue(aRight)) > 0 ? aLeft : aRight);
    }

	@Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
    public Max copy() {
        return new Max(this);
    }
}
