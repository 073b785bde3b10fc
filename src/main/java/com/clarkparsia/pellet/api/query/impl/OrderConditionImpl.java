/*
 * Stores a single sort key for query results: the variable to order by and whether the order is
 * ascending. Equality, hashing and the string form all use both fields.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.OrderCondition;
import com.clarkparsia.pellet.api.term.entity.Variable;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * Simple implementation of {@link OrderCondition}.
 * </p>
 *
 */
public class OrderConditionImpl implements OrderCondition {

	private final Variable variable;
	private final boolean isAscending;

	/**
	 * Ascending is the default direction.
	 */
	public OrderConditionImpl(final Variable theVar) {
		this(theVar, true);
	}

	public OrderConditionImpl(final Variable theVar, final boolean theAsc) {
		// Rejecting null here lets equals call variable.equals without a null check.
		Preconditions.checkNotNull(theVar);
		variable = theVar;
		isAscending = theAsc;
	}

	@Override
	public Variable getVariable() {
		return variable;
	}

	@Override
	public boolean isAscending() {
		return isAscending;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (isAscending ? 1231 : 1237);
		result = prime * result + ((variable == null) ? 0 : variable.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Only other instances of this class can be equal, not other implementations of the
		// interface.
		if (!(obj instanceof OrderConditionImpl))
			return false;
		OrderConditionImpl other = (OrderConditionImpl) obj;
		return isAscending == other.isAscending && variable.equals(other.variable);
	}


	@Override
	public String toString() {
		// Ascending conditions print as the bare variable; descending ones print wrapped as
		// DESC(...).
		return isAscending ? variable.toString() : "DESC(" + variable + ")";
	}
}
