/*
 * Implements the SPARQL lang function. For a literal it returns a plain literal holding the
 * language tag, or an empty string when there is none, and an IRI or blank node is an error. The
 * no-argument constructor is package-private, so outside the package instances are built from an
 * argument expression or copied.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * SPARQL "Lang()" function
 * </p>
 *
 */
public final class Lang extends AbstractFunction implements RDFTermFunction {

    Lang() {
        super(1, "Lang");
    }

    public Lang(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Lang(final Lang theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns the language tag of given literal or empty string if the literal does not have a language tag.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return null;
        }
        else if (aValue instanceof Literal) {
            Literal aLit = (Literal) aValue;
            // lang() is optional, and orElse("") maps an untagged literal, such as a plain string
            // or a typed number, to the empty-string literal instead of an error.
            return ValueOrError.General.of(Values.literal(aLit.lang().orElse("")));
        }
        else {
            // IRIs and blank nodes carry no language tag, so they produce an error.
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
    public Lang copy() {
        return new Lang(this);
    }
}
