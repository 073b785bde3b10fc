/*
 * Implements the COALESCE filter function: it evaluates its arguments in order and returns the
 * first result that is not an error, or an error when every argument fails. The list constructor
 * rejects an empty argument list, but the no-argument and copy constructors skip that check.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;

public final class Coalesce extends AbstractExpression implements Function, AllowsUnboundVariables {
    public Coalesce() {
        super(Collections.<Expression>emptyList());
    }

    public Coalesce(List<Expression> theArgs) {
        super(theArgs);

        Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one argument to Coalesce");
    }

    protected Coalesce(Coalesce theProvider) {
        super(theProvider);
    }

    public String getDescription() {
        return "Returns the first non-null value from a list of arguments.";
    }

    @Override
    public String toString() {
        return "Coalesce(" + Joiner.on(", ").join(getArgs()) + ")";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSoln) {
        // Arguments after the first success are never evaluated; for example, results [Error, 7,
        // 9] give 7, and the third argument is not touched.
        for (Expression aArg : getArgs()) {
            final ValueOrError aValue = aArg.evaluate(theSoln);

            if (!aValue.isError()) {
                return aValue;
            }
        }

        // Reached only when each argument yielded an error, and also when there are no arguments
        // at all.
        return ValueOrError.Error;
    }

    @Override
    public String getName() {
        return "COALESCE";
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList(getName());
    }

    @Override
    public Coalesce copy() {
        return new Coalesce(this);
    }
}
