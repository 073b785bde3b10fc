/*
 * An error expression that throws instead of returning. Each evaluation calls the supplier and
 * throws what it returns, and visitors still see it as an ErrorExpression.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.function.Supplier;

/**
 * An error expression whose evaluation throws the exception of its supplier instead of giving a type error.
 */
public final class ExceptionExpression extends ErrorExpression {

	private final Supplier<? extends RuntimeException> mException;

	public ExceptionExpression(final Supplier<? extends RuntimeException> theException) {
		mException = theException;
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		throw mException.get();
	}

	@Override
	public ExceptionExpression copy() {
		// The copy shares the same supplier.
		return new ExceptionExpression(mException);
	}
}
