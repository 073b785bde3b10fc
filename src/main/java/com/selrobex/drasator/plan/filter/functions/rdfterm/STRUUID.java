/*
 * Provides the zero-argument STRUUID function, which returns a plain literal holding a freshly
 * generated random UUID string.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.UUID;

public final class STRUUID extends AbstractFunction implements RDFTermFunction {

	public STRUUID() {
		super(0, new String[] {"STRUUID"});
	}

	private STRUUID(final STRUUID theExpr) {
        super(theExpr);
    }

	@Override
	public String getDescription() {
		return "Generates a unique string identifier (UUID).";
	}

	/**
	 * Reports false because each evaluation produces a new random value; for example, two calls in
	 * one query give two different strings.
	 */
	@Override
	public boolean isDeterministic() {
		return false;
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		return ValueOrError.General.of(Values.literal(UUID.randomUUID().toString()));
	}

	/**
	 * Generation takes no input that could be invalid, so no error result is possible.
	 */
	@Override
	public boolean couldRaiseError() {
		return false;
	}

	@Override
	public void accept(final ExpressionVisitor theExprVisitor) {
		theExprVisitor.visit(this);
    }

	@Override
	public STRUUID copy() {
        return new STRUUID(this);
    }

}
