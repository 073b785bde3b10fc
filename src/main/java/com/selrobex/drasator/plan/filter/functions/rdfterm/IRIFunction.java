package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsIRI;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * 17.4.2.6 IRI or URI( simple literal or IRI):
 *
 *
 * IRI and URI are synonyms. Construct an IRI from the string argument.
 * Relative IRIs, if allowed, and if a base is defined in the query, are resolved against the base.
 */
public final class IRIFunction extends AbstractFunction implements RDFTermFunction, ReturnsIRI {
    public IRIFunction() {
        // Takes two arguments. The first is the base and the second is the value to convert.
        super(2, new String[]{"IRI", "URI"});
    }

    /**
     * The base comes first, then the value.
     */
    public IRIFunction(Expression theFirstArg, Expression theSecondArg) {
        this();
        setArgs(Lists.newArrayList(theFirstArg, theSecondArg));
    }

    private IRIFunction(final IRIFunction theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Constructs an IRI from the given value. ";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aBase = theArgs[0];
        Value aValue = theArgs[1];

        // Optimization - no parsing/checking needed when it's an IRI
        if (aValue instanceof IRI) {
            // An IRI is returned unchanged, and the base is ignored.
            return ValueOrError.General.of(aValue);

        }
        else if (aValue instanceof BNode || !assertStringLiteral(aValue)) {
            // Blank nodes and non-string literals cannot become IRIs.
            return ValueOrError.Error;
        }

        Literal aLiteral = (Literal) aValue;
        IRI aResult;

        try {
            // try to parse the label as is first
            aResult = Values.iri(aLiteral.label());
        }
        catch (IllegalArgumentException e) {
            try {
                // try to re-resolve relative to base
                aResult = Values.iri(aBase.toString() + aLiteral.label());
            }
            catch (IllegalArgumentException e2) {
                // An error results only when both the label alone and base plus label fail to
                // parse.
                return ValueOrError.Error;
            }
        }

        return ValueOrError.General.of(aResult);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IRIFunction copy() {
        return new IRIFunction(this);
    }


}
