/*
 * ASK query that sends visitors to their ASK method and narrows the inherited equality to other
 * ASK queries.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.AskQuery;
import com.clarkparsia.pellet.api.query.QueryVisitor;
import com.clarkparsia.pellet.api.query.QueryVisitorVoid;

/**
 * An ASK query.
 */
public class AskQueryImpl extends AbstractQueryImpl<Boolean> implements AskQuery {

	@Override
	public void accept(final QueryVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public <T> T accept(final QueryVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObject) {
		return theObject instanceof AskQuery && super.equals(theObject);
	}

	@Override
	public int hashCode() {
		// The inherited hash stays consistent because equals only narrows the inherited equality.
		return super.hashCode();
	}
}
