/*
 * Exposes π as a zero-argument function that ignores its arguments and returns one shared,
 * precomputed result.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class PI extends AbstractFunction implements MathFunction {

    /**
     * Built once, when the class loads, from Math.PI, so every evaluation of every PI instance
     * returns this same ValueOrError object.
     */
    private static final ValueOrError pi = ValueOrError.General.of(Values.literal(Math.PI));

    protected PI() {
        // The leading 0 matches internalEvaluate reading no arguments, and the remaining strings
        // are the identifiers the function is known by.
        super(0, MathVocabulary.pi.toString(), XPathMathFunctions.pi.toString(), "http://jena.hpl.hp.com/ARQ/function#pi");
    }

    public PI(final PI theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the mathematical constant \u03c0 (pi).";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        return pi;
    }

    @Override
    public String getOpString() {
        return "pi";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PI copy() {
        return new PI(this);
    }
}
