/*
 * Unchecked exception signalling that one variable is required to equal two different values,
 * carrying the variable id and both values.
 */
package com.selrobex.drasator.plan;

import com.drasator.stark.Value;

/**
 * A variable is required to take two different values at once, so the pattern requiring it has no solution.
 */
public final class ValueClash extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int mVariable;

	/**
	 * The values are transient, so after Java serialization they are null and only the variable id
	 * and the message remain.
	 */
	private final transient Value mFirst;

	private final transient Value mSecond;

	public ValueClash(final int theVariable, final Value theFirst, final Value theSecond) {
		// The message is built once here, from each value's toString.
		super("Variable " + theVariable + " cannot be both " + theFirst + " and " + theSecond);
		mVariable = theVariable;
		mFirst = theFirst;
		mSecond = theSecond;
	}

	public int getVariable() {
		return mVariable;
	}

	public Value getFirst() {
		return mFirst;
	}

	public Value getSecond() {
		return mSecond;
	}
}
