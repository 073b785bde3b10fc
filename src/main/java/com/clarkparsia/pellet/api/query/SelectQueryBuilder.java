/*
 * Builds each SELECT query from a fresh SelectQueryImpl passed to the base builder, then sets its
 * variables and flags through the inherited query field. The factories that take variables require
 * at least one. The select-all factories add none and skip that check. The distinct variants reuse
 * the plain factories and then set the flag, so they keep the same checks.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.SelectQueryImpl;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Arrays;

/**
 * Builds SELECT queries.
 */
class SelectQueryBuilder extends QueryBuilder<SelectQuery> {

	private SelectQueryBuilder() {
		super(new SelectQueryImpl());
	}

	/**
	 * @throws IllegalArgumentException if no variable is given
	 */
	static SelectQueryBuilder createSelect(final Iterable<Variable> theVars) throws IllegalArgumentException {
		final SelectQueryBuilder aBuilder = new SelectQueryBuilder();
		for (Variable aVar : theVars) {
			aBuilder.query.addSelectVar(aVar);
		}
		// Checked on the query's own set after every add, so the resulting set, not the raw
		// argument count, must be non-empty; an empty iterable or an empty varargs call throws.
		if (aBuilder.query.getSelectVariables().isEmpty()) {
			throw new IllegalArgumentException("A SELECT query needs at least one variable");
		}
		return aBuilder;
	}

	static SelectQueryBuilder createSelect(final Variable... theVars) throws IllegalArgumentException {
		return createSelect(Arrays.asList(theVars));
	}

	static SelectQueryBuilder createSelectDistinct(final Iterable<Variable> theVars) throws IllegalArgumentException {
		final SelectQueryBuilder aBuilder = createSelect(theVars);
		aBuilder.query.setDistinct(true);
		return aBuilder;
	}

	static SelectQueryBuilder createSelectDistinct(final Variable... theVars) throws IllegalArgumentException {
		return createSelectDistinct(Arrays.asList(theVars));
	}

	static SelectQueryBuilder createSelectAll() {
		final SelectQueryBuilder aBuilder = new SelectQueryBuilder();
		aBuilder.query.setSelectAll(true);
		return aBuilder;
	}

	static SelectQueryBuilder createSelectDistinctAll() {
		final SelectQueryBuilder aBuilder = createSelectAll();
		aBuilder.query.setDistinct(true);
		return aBuilder;
	}
}
