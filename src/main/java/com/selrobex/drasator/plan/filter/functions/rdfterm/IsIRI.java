/*
 * Implements the SPARQL isIRI test, registered under isIRI and IsURI. The single argument is
 * checked for being an IRI, and the answer is returned as a boolean result. Copies are made
 * through the private constructor, and visitors dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * SPARQL "isIRI()" and "isURI()" function
 * </p>
 *
 */
public final class IsIRI extends AbstractFunction implements RDFTermFunction {

    public IsIRI() {
        super(1, "isIRI", "IsURI");
    }

    public IsIRI(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsIRI(final IsIRI theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Checks if the given value is an IRI.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];
        // Null or any non-IRI term, including blank nodes and literals, yields false.
        return ValueOrError.Boolean.of(aValue instanceof IRI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // Returns false because the instanceof check has an answer for every input, including
        // null.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IsIRI copy() {
        return new IsIRI(this);
    }
}
