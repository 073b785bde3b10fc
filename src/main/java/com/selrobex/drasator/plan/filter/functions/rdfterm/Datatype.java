/*
 * Returns the datatype IRI of a single literal argument, and any other kind of value gives the
 * error value. The class marks itself as returning an IRI. It follows the same constructor,
 * visitor and copy pattern as the other single-argument functions.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsIRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * Represent the SPARQL <code>Datatype</code> function - returns the URI of the datatype for the given literal
 * </p>
 */

public final class Datatype extends AbstractFunction implements RDFTermFunction, ReturnsIRI {
    public Datatype() {
        super(1, new String[]{"Datatype"});
    }

    public Datatype(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Datatype(final Datatype theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the datatype of a given literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];

        // Only literals carry a datatype, so IRIs, blank nodes and other values end in the error
        // branch.
        if (aValue instanceof Literal) {
            return ValueOrError.General.of(((Literal) aValue).datatypeIRI());
        }
        else {
            return ValueOrError.Error;
        }
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Datatype copy() {
        return new Datatype(this);
    }


}
