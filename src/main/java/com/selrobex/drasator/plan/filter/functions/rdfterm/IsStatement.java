/*
 * Tests whether the single argument is a statement, registered under two tag IRIs. The check
 * itself is delegated to the inherited assertStatement, and its boolean outcome is wrapped as the
 * result. Copies use the private constructor, and visitors dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * Drasator function
 * </p>
 *
 */
public final class IsStatement extends AbstractFunction implements RDFTermFunction {

    public IsStatement() {
        super(1, "tag:drasator:api:functions:IsStatement", "tag:drasator:api:IsStatement");
    }

    public IsStatement(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsStatement(final IsStatement theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Checks if the given value is a statement (quad).";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];
        // assertStatement is used here as a predicate rather than a guard, so a non-statement
        // yields false instead of an error.
        return ValueOrError.Boolean.of(assertStatement(aValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // Declares that evaluation gives only true or false, never an error.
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
    public IsStatement copy() {
        return new IsStatement(this);
    }
}
