/*
 * Implements the SPARQL isBlank test under the names isBlank and IsBNode. Evaluation checks
 * whether the single argument is a BNode and wraps the answer as a boolean result. Copies go
 * through the private constructor, and visitors dispatch through accept.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.BNode;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>SPARQL <code>isBlank()</code> function.</p>
 */
public final class IsBNode extends AbstractFunction implements RDFTermFunction {

    public IsBNode() {
        super(1, "isBlank", "IsBNode");
    }

    public IsBNode(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsBNode(final IsBNode theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns true if the given value is a blank node.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];
        // An instanceof test is false for null, so a null argument gives false rather than an
        // error.
        return ValueOrError.Boolean.of(aValue instanceof BNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // Every input maps to true or false, so evaluation never reports an error.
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
    public IsBNode copy() {
        return new IsBNode(this);
    }
}
