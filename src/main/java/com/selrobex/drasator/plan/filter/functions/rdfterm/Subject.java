/*
 * Provides a one-argument filter function, reachable under two tag names, that returns the subject
 * component of a statement (quad) value. internalEvaluate works on argument values and yields
 * ValueOrError.Error when the argument is not a statement, rather than throwing. The public
 * constructors register the arity 1 and both names with the AbstractFunction base.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

public final class Subject extends AbstractFunction implements RDFTermFunction {

	public Subject() {
		super(1, new String[] {"tag:drasator:api:functions:subject", "tag:drasator:api:subject"});
    }

    public Subject(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Subject(final Subject theExpr) {
        super(theExpr);
    }

	@Override
    public String getDescription() {
		return "Returns the subject component of given statement (quad).";
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Any value failing this check ends as an error result instead of reaching the cast below.
        if(!assertStatement(theArgs[0])) {
            return ValueOrError.Error;
        }
        return ValueOrError.General.of(((Statement)theArgs[0]).subject());
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
	public Subject copy() {
		return new Subject(this);
    }

}
