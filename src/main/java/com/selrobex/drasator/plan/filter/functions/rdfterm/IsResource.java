/*
 * Tests whether the single argument is a Resource and returns the answer as a boolean result,
 * registered under the name IsResource. Copies go through the private constructor, and visitors
 * dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

public final class IsResource extends AbstractFunction implements RDFTermFunction {

    public IsResource() {
        super(1, "IsResource");
    }

    public IsResource(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsResource(final IsResource theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Checks if the given value is a resource, i.e. IRI, bnode, or statement (quad).";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];
        // Only values that are instances of Resource give true; null gives false.
        return ValueOrError.Boolean.of(aValue instanceof Resource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // The instanceof test answers every input, so no error is ever produced.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsResource copy() {
        return new IsResource(this);
    }
}
