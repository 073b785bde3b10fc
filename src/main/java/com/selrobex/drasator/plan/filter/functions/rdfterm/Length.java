/*
 * Returns the length of a string literal, a path literal or an array literal as an integer result,
 * registered also under the array vocabulary's size IRI. The argument must be a literal. A string
 * gives the length of its label, a path gives its own length(), and an array gives its number of
 * values. Any other literal, or a non-literal, yields an error.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.extensions.array.ArrayVocabulary;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * SPARQL {@code Length()} function.
 * </p>
 *
 */
public final class Length extends AbstractFunction implements StringFunction {

    Length() {
        super(1, "length", "tag:drasator:api:length", ArrayVocabulary.size.toString());
    }

    public Length(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Length(final Length theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns the length of a string, array or path.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // assertLiteral guards the cast below, so a failing argument returns an error instead of a
        // ClassCastException.
        if (!assertLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }
        final Literal literal = (Literal) theArgs[0];

        final int len;

        // The label length is counted in UTF-16 code units, so a character outside the Basic
        // Multilingual Plane counts as 2.
        if (EvalUtil.isStringLiteral(literal)) {
            len = literal.label().length();
        }
        else if (literal instanceof PathLiteral) {
            len = ((PathLiteral) literal).length();
        }
        else if (literal instanceof ArrayLiteral) {
            // The length of the values array, e.g. 3 for an array of three elements.
            len = ((ArrayLiteral) literal).getValues().length;
        }
        else {
            // Literals that are neither strings, paths nor arrays, such as numbers, are an error.
            return ValueOrError.Error;
        }

        return ValueOrError.Int.of(len);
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
    public Length copy() {
        return new Length(this);
    }
}
