/*
 * Produces a blank node, either a fresh one when there is no argument or one labelled from a
 * string literal argument. The arity range allows zero or one argument. isDeterministic returns
 * false because repeated evaluations may give different nodes.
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
import shadow.com.google.common.google.common.collect.Range;

/**
 * 17.4.2.2 BNODE ( ) :
 *
 *
 * returns a blank node. Repeated calls to BNODE () with the same argument may return different results. BNODE ( simple literal/xsd:string ) returns a blank node with the label
 * corresponding to the lexical form of the string
 */
public class BNodeFunction extends AbstractFunction implements RDFTermFunction {

    public BNodeFunction() {
        // The closed range 0..1 lets the call take no argument or one.
        super(Range.closed(0, 1), new String[]{"BNODE"});
    }

    public BNodeFunction(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private BNodeFunction(final BNodeFunction theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Generates a blank node identifier.";
    }

    @Override
    public boolean isDeterministic() {
        // Each no-argument evaluation creates a new blank node, so two evaluations need not give
        // the same result.
        return false;
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // A null or empty argument array is the no-argument form and yields a fresh blank node.
        if (theArgs == null || theArgs.length == 0) {
            return ValueOrError.General.of(Values.bnode());
        }

        if (!assertStringLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }
        // The string literal's label becomes the blank node label, so "x" gives a blank node
        // labelled x.
        return ValueOrError.General.of(Values.bnode(((Literal) theArgs[0]).label()));
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public BNodeFunction copy() {
        return new BNodeFunction(this);
    }


}
