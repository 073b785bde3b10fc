/*
 * Internal one-argument function that turns an RDF term into its numeric dictionary id and returns
 * the id as a literal. When the argument can supply a long directly, that value is used; otherwise
 * the argument is evaluated and its value is added to the solution's dictionary, whose result
 * becomes the id.
 */
package com.selrobex.drasator.plan.filter.functions.internal;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;

/**
 * Internal function to get ID of an RDF term
 */
public class Id extends AbstractExpression implements RDFTermFunction {
    public Id() {
        super(Collections.emptyList());
    }

    public Id(final Expression arg) {
        super(arg);
    }

    public Id(final Id other) {
        super(other);
    }

    @Override
    public String getDescription() {
        return "Returns the dictionary encoding of the given RDF value in Drasator storage layer.";
    }

    @Override
    public String getName() {
        // The only name it answers to; getNames wraps this single tag.
        return "tag:drasator:api:Id";
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList(getName());
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution soln) {
    	long id;
        final Expression arg = getFirstArg();
    	// Fast path that skips evaluating the argument to a value and skips the dictionary call.
    	if (arg instanceof ProvidesLong) {
        	id = ((ProvidesLong) arg).longValue(soln);
    	} else {
            final ValueOrError argVal = arg.evaluate(soln);
            if (argVal.isError()) {
                // An error from the argument is returned as is, before any dictionary access.
                return argVal;
            }
            id = soln.getDictionary().add(argVal.value());
        }
        return ValueOrError.General.of(Values.literal(id));
    }

    @Override
    public Function copy() {
        return new Id(this);
    }

    @Override
    public boolean couldRaiseError() {
        return false;
    }
}
