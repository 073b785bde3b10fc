/*
 * Implements the SPARQL isLiteral test: evaluation checks whether the single argument is a Literal
 * and returns the answer as a boolean result. Copying goes through the private constructor and
 * visitor dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * SPARQL "isLiteral()" function
 * </p>
 *
 */
public final class IsLiteral extends AbstractFunction implements RDFTermFunction {

    public IsLiteral() {
        super(1, "isLiteral");
    }

    public IsLiteral(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsLiteral(final IsLiteral theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Checks if the given value is a literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        Value aValue = theArgs[0];
        // Any Literal counts, whatever its datatype or language tag; null gives false.
        return ValueOrError.Boolean.of(aValue instanceof Literal);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // Never reports an error, since every argument, null included, maps to true or false.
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
    public IsLiteral copy() {
        return new IsLiteral(this);
    }
}
