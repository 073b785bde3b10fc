/*
 * Returns the namespace part of an IRI as a plain literal, registered under a tag IRI, the
 * DrasatorFunctions.namespace IRI and Jena ARQ's namespace IRI. Evaluation branches on the
 * argument: an IRI gives a string literal built from IRI.namespace(), while a null argument or any
 * non-IRI term gives an error. Instances are built with an argument expression or copied through
 * the private constructor, and visitors dispatch through accept.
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
 * Returns the namespace IRI component of a drasator identifier. For example for <a
 * href="http://example.org/Bob">http://example.org/Bob</a> it will return <a
 * href="http://example.org/">http://example.org/</a>.
 * </p>
 *
 */
public final class Namespace extends AbstractFunction implements RDFTermFunction {

    public Namespace() {
        super(1, "tag:drasator:api:namespace", DrasatorFunctions.namespace.toString(),
              "http://jena.hpl.hp.com/ARQ/function#namespace");
    }

    public Namespace(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Namespace(final Namespace theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns the namespace component of the given IRI.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            // A null argument is reported as an error here, the same outcome as a non-IRI term.
            return ValueOrError.Error;
        }
        else if (aValue instanceof IRI) {
            final IRI aLit = (IRI) aValue;
            // The namespace is returned as a string literal, not as an IRI.
            return ValueOrError.General.of(Values.literal(aLit.namespace()));
        }
        else {
            // Literals and blank nodes have no namespace and give an error.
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
    public Namespace copy() {
        return new Namespace(this);
    }
}
