/*
 * Fluent builder that wraps a query object created by a subclass and changes it in place. Each
 * setter returns the builder, and build returns that same object, so later setter calls still
 * change a query already returned.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.query.QueryAtom;

/**
 * Builds a query of the given form: the body is given with {@link #where}, then {@link #build()} returns the query.
 */
public class QueryBuilder<T extends Query<?>> {

	protected final T query;

	protected QueryBuilder(final T theQuery) {
		query = theQuery;
	}

	/**
	 * Sets the body; several atoms make a conjunction.
	 */
	public QueryBuilder<T> where(final QueryAtom theAtom) {
		query.setBody(theAtom);
		return this;
	}

	public QueryBuilder<T> where(final QueryAtom... theAtoms) {
		// A single atom is used as is, while zero or several atoms are wrapped in
		// TermFactory.queryAnd.
		return where(theAtoms.length == 1 ? theAtoms[0] : TermFactory.queryAnd(theAtoms));
	}

	public QueryBuilder<T> limit(final long theLimit) {
		query.setLimit(theLimit);
		return this;
	}

	public QueryBuilder<T> offset(final long theOffset) {
		query.setOffset(theOffset);
		return this;
	}

	public QueryBuilder<T> orderBy(final OrderCondition theCondition) {
		query.addOrderBy(theCondition);
		return this;
	}

	public T build() {
		return query;
	}
}
