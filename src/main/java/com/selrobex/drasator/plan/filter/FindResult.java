/*
 * Carries the outcome of searching an expression tree: the match, if any, and its parent, so the
 * caller can replace the match through the parent's replaceArg. Found means only that the
 * expression is non-null. get casts without checking, so a wrong type argument fails where the
 * caller uses the result, not here.
 */
package com.selrobex.drasator.plan.filter;

/**
 * The result of looking for an expression in an expression tree: the expression found, if any, and its parent.
 *
 * @param <T> the type of the expression looked for
 */
public final class FindResult<T extends Expression> {

	private final Expression mExpression;

	private final Expression mParent;

	/**
	 * @param theExpression the expression found, or null
	 * @param theParent     its parent, or null if it is the root or nothing was found
	 */
	public FindResult(final Expression theExpression, final Expression theParent) {
		mExpression = theExpression;
		mParent = theParent;
	}

	/**
	 * @return whether an expression was found
	 */
	public boolean isFound() {
		return mExpression != null;
	}

	/**
	 * @return the expression found, or null
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		return (T) mExpression;
	}

	/**
	 * @return the parent of the expression found, or null
	 */
	public Expression getParent() {
		return mParent;
	}
}
