/*
 * Reports whether an RDF value is valid according to Values.isValid, registered under a tag IRI
 * and the DrasatorFunctions.isValid IRI. Evaluation wraps the check as a boolean result and never
 * yields an error. Copies use the private constructor, and visitors dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

public final class IsValid extends AbstractFunction implements RDFTermFunction {

    public IsValid() {
        // The function takes one argument and is registered under both the tag IRI and the
        // DrasatorFunctions.isValid IRI.
        super(1, "tag:drasator:api:isValid", DrasatorFunctions.isValid.toString());
    }

    public IsValid(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsValid(final IsValid theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Check the validity of an RDF value.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];
        // The null check comes first so Values.isValid is only called with a value; a missing
        // value is reported as false rather than as an error.
        return ValueOrError.Boolean.of(aValue != null && Values.isValid(aValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // Every path returns a boolean, so evaluation cannot raise an error.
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
    public IsValid copy() {
        return new IsValid(this);
    }
}
