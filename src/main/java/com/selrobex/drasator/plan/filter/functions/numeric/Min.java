/*
 * Returns whichever of two literal arguments is smaller when both are read as doubles. The
 * argument literal itself is returned, so it keeps its datatype and lexical form. A non-literal
 * argument yields ValueOrError.Error.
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
 * <p>Returns the minimum value of two numeric values.</p>
 *
 *
 */
public final class Min extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    public Min() {
        // Fixed at two arguments and registered under the math vocabulary, XPath and ARQ min
        // names.
        super(2, new String[] {MathVocabulary.min.toString(),
                XPathFunctions.min.toString(),
                              "http://jena.hpl.hp.com/ARQ/function#min"});
    }

    public Min(final Min theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the minimum value of two numeric values.";
    }

	@Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both arguments must be literals before they can be cast and read as doubles.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];
        // Ties return the right argument, so 2 and 2.0 give 2.0; because NaN compares larger than
        // every number, a NaN on the left loses to any number on the right.
        return ValueOrError.General.of(Doubles.compare(Literal.doubleValue(aLeft), Literal.doubleValue(aRight)) < 0 ? aLeft : aRight);
    }

	@Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
    public Min copy() {
        return new Min(this);
    }

    @Override
    public String getOpString() {
        return "MIN";
    }
}
