/*
 * Returns the local name of an IRI as a plain literal, registered under a tag IRI, the
 * DrasatorFunctions.localname IRI and Jena ARQ's localname IRI. Only IRIs have a local name here;
 * literals and blank nodes give an error. Instances are built with an argument expression or
 * copied through the private constructor, and visitors dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * Drasator function
 * </p>
 *
 */
public final class LocalName extends AbstractFunction implements RDFTermFunction {

    public LocalName() {
        super(1, "tag:drasator:api:localname", DrasatorFunctions.localname.toString(),
              "http://jena.hpl.hp.com/ARQ/function#localname");
    }

    public LocalName(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private LocalName(final LocalName theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns the localname of the given IRI.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return null;
        }
        else if (aValue instanceof IRI) {
            final IRI aLit = (IRI) aValue;
            // The local name is whatever IRI.localName() reports, returned as a string literal
            // rather than as an IRI.
            return ValueOrError.General.of(Values.literal(aLit.localName()));
        }
        else {
            // Blank nodes and literals have no local name and produce an error.
            return ValueOrError.Error;
        }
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
    public LocalName copy() {
        return new LocalName(this);
    }
}
