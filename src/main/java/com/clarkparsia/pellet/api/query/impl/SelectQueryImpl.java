/*
 * Implements a select query whose projected variables are either an explicit ordered list or, in
 * select-all mode, all the body's variables. In select-all mode the variable set is dropped
 * whenever the mode is set or the body changes, and getSelectVariables rebuilds it on demand.
 * Equality and hashing go through that getter, so they trigger the rebuild as well.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.QueryVisitor;
import com.clarkparsia.pellet.api.query.QueryVisitorVoid;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.selrobex.common.hash.HashCodeUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Default implementation of SelectQuery
 * </p>
 *
 */
public class SelectQueryImpl extends AbstractQueryImpl<ResultSet> implements SelectQuery {

	/**
	 * Uses a LinkedHashSet to maintain the presentation order of the variables.
	 */
	private LinkedHashSet<Variable> selectVars = Sets.newLinkedHashSet();

	private boolean selectDistinct;

	/**
	 * While true, selectVars is either null or a set derived from the body, and calls to add or
	 * remove variables are ignored.
	 */
	private boolean selectAll = false;

	@Override
	public void accept(final QueryVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public <T> T accept(QueryVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	/**
	 * Ignored in select-all mode, so a variable added then is not kept after switching back.
	 */
	@Override
	public void addSelectVar(final Variable theVar) {
		if (!selectAll) {
			selectVars.add(theVar);
		}
	}

	@Override
	public void removeSelectVar(final Variable theVar) {
		if (!selectAll) {
			selectVars.remove(theVar);
		}
	}


	@Override
	public Set<Variable> getSelectVariables() {
		if (selectVars == null) {
			assert selectAll;
			// Rebuilt from the query's variables the first time it is asked for, keeping the order
			// that getVariables returns.
			selectVars = Sets.newLinkedHashSet(getVariables());
		}
		return selectVars;
	}

	@Override
	public boolean isDistinct() {
		return selectDistinct;
	}

	@Override
	public boolean isSelectAll() {
		return selectAll;
	}

	@Override
	public void setBody(QueryAtom theAtom) {
		super.setBody(theAtom);
		// A new body may contain different variables, so a derived set from the old body is
		// dropped.
		if (selectAll) {
			selectVars = null;
		}
	}

	@Override
	public void setDistinct(final boolean isDistinct) {
		selectDistinct = isDistinct;
	}

	@Override
	public void setSelectAll(final boolean isSelectAll) {
		// Switching the mode in either direction discards any explicit variables added earlier.
		selectAll = isSelectAll;
		if (isSelectAll) {
			selectVars = null; // lazy init only when requested
		}
		else {
			selectVars = Sets.newLinkedHashSet();
		}
	}

	@Override
	public int hashCode() {
		int hashCode = super.hashCode();
		// Uses the getter, not the field, so a set left null in select-all mode is built before
		// hashing.
		hashCode = HashCodeUtil.hash(hashCode, getSelectVariables());
		hashCode = HashCodeUtil.hash(hashCode, selectAll);
		hashCode = HashCodeUtil.hash(hashCode, selectDistinct);
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SelectQuery && super.equals(obj))) {
			return false;
		}

		SelectQuery aOther = (SelectQuery) obj;

		// Compares against any SelectQuery through its getters; both sides' variable sets may be
		// built lazily during the comparison.
		return Objects.equal(getSelectVariables(), aOther.getSelectVariables())
			   && selectAll == aOther.isSelectAll()
			   && selectDistinct == aOther.isDistinct();

	}
}
