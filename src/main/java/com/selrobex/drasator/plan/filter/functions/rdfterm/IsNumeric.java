/*
 * Implements the SPARQL isNumeric test. A value is numeric only when it is a literal whose
 * datatype EvalUtil accepts as numeric and whose label EvalUtil accepts as a valid number. Every
 * other case, including non-literals, falls through to false, so evaluation has no error path.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * SPARQL "isNumeric()" function
 * </p>
 *
 */
public final class IsNumeric extends AbstractFunction implements RDFTermFunction {

    public IsNumeric() {
        super(1, "isNumeric");
    }

    public IsNumeric(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsNumeric(final IsNumeric theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Checks if the literal has a numeric datatype.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        Value aValue = theArgs[0];

        if (aValue instanceof  Literal) {
            final Literal aLiteral = (Literal) aValue;
            // Both checks are needed: a literal typed as a number but with a label that is not a
            // valid number is reported as false, not true.
            if (EvalUtil.isNumericDatatype(aLiteral.datatype())) {
                if (EvalUtil.isValidNumber(aLiteral.label())) {
                    return ValueOrError.Boolean.True;
                }
            }
        }
        // Reached for non-literals, non-numeric datatypes and invalid labels alike.
        return ValueOrError.Boolean.False;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean couldRaiseError() {
        // No branch returns an error, so the result is always a boolean.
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
    public IsNumeric copy() {
        return new IsNumeric(this);
    }
}
