/*
 * Provides a zero-argument function that returns the current date and time. A new
 * GregorianCalendar is captured as a literal when the object is built and again on each call to
 * initialize. Every evaluation in between returns that same stored value, so repeated evaluations
 * agree until the next initialize.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;

public final class Now extends AbstractFunction implements DateTimeFunction {

	/**
	 * Holds the cached result, which is replaced only by the constructors and by initialize.
	 */
	private ValueOrError now;

	public Now() {
		super(0, new String[]{"NOW"});
		this.now = ValueOrError.General.of(Values.literal(new GregorianCalendar()));
	}

	private Now(final Now theExpr) {
		super(theExpr);
		// A copy shares the source's captured instant instead of taking a new one, so it reports
		// the same time until its own initialize runs.
		this.now = theExpr.now;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Returns the current date and time.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() {
		now = ValueOrError.General.of(Values.literal(new GregorianCalendar()));
	}

	/**
	 * Return the current date and time.
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		return now;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Now copy() {
		return new Now(this);
	}
}
