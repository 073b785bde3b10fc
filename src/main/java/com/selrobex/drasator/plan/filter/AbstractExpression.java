package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;

import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implementation of some basic methods commonly shared by {@link com.selrobex.drasator.plan.filter.Expression} instances.
 *
 */
public abstract class AbstractExpression implements Expression {

	/**
	 * The ordered arguments (children) to this expression.
	 */
	protected Expression[] mArgs = null;

	/**
	 * Constructs a new Expression instance with the given arguments.
	 *
	 * @param theArgs the args
	 */
	protected AbstractExpression(final Expression... theArgs) {

		// The array is copied, so later changes to the caller's array do not reach this
		// expression.
		mArgs = Arrays.copyOf(theArgs, theArgs.length);
	}

	/**
	 * Constructs a new Expression instance with the given arguments.
	 *
	 * @param theArgs the args
	 */
	protected AbstractExpression(final Iterable<Expression> theArgs) {

		// The iterable itself must not be null; its elements are taken in iteration order.
		mArgs = Lists.newArrayList(Preconditions.checkNotNull(theArgs)).toArray(new Expression[0]);
	}

	/**
	 * Constructs a new Expression instance with the given arguments.
	 *
	 * @param theArgs the args
	 */
	protected AbstractExpression(final List<Expression> theArgs) {
		// toArray gives a new array, so later changes to the list do not reach this expression.
		mArgs = theArgs.toArray(new Expression[0]);
	}

	/**
	 * Copy constructor
	 */
	protected AbstractExpression(AbstractExpression theProvider) {
		// Deep copy: each child is copied, so the two trees share no argument nodes.
		mArgs = theProvider.getArgs().stream().map(Copyable::copy).toArray(Expression[]::new);
	}

	/**
	 * @see com.selrobex.drasator.plan.filter.Expression#setArgs(java.util.List)
	 */
	@Override
	public void setArgs(final List<Expression> theArgs) {
		Preconditions.checkNotNull(theArgs);
		mArgs = theArgs.toArray(new Expression[0]);

		// This check runs only when assertions are enabled, and only after the arguments have
		// already been replaced.
		assert !ImmutableList.class.isAssignableFrom(theArgs.getClass()) : "Args must be a mutable list";
	}

	/**
	 * @see com.selrobex.drasator.plan.filter.Expression#getArgs()
	 */
	@Override
	public List<Expression> getArgs() {
		// Returns a snapshot. Changes to it cannot reach mArgs, and a null argument makes this
		// call throw.
		return ImmutableList.copyOf(mArgs);
	}

	/**
	 * Matches by identity, not equals, and replaces every position that holds theOldChild.
	 */
	@Override
	public void replaceArg(Expression theOldChild, Expression theNewChild) {
		int i = 0;
		for (Expression vp : mArgs) {
			if (vp == theOldChild) {
				mArgs[i] = theNewChild;
			}
			i++;
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		// Requires the exact same class, so a subclass instance is never equal to its parent type.
		if (getClass().equals(o.getClass())) {
			AbstractExpression aFunc = (AbstractExpression) o;
			return Arrays.equals(mArgs, aFunc.mArgs);
		}

		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(mArgs);
	}

	/**
	 * Same as getFirstArg. These index accessors throw ArrayIndexOutOfBoundsException when there
	 * are too few arguments.
	 */
	public final Expression getArg() {
		return mArgs[0];
	}

	public final Expression getFirstArg() {
		return mArgs[0];
	}

	public final Expression getSecondArg() {
		return mArgs[1];
	}

	public final Expression getThirdArg() {
		return mArgs[2];
	}

	protected final int getArgsCount() {
		return mArgs.length;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With no arguments only the class name is printed, e.g. "Foo"; otherwise "Foo(a, b)".
		return getClass().getSimpleName() + (mArgs.length == 0 ? "" : "(" + Joiner.on(", ").join(mArgs) + ")");
	}
}
