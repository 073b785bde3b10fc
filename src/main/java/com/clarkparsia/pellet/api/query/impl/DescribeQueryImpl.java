/*
 * Holds a describe query's target entities and its describe-all flag, together with the body and
 * other state handled by the superclass. Visitor double dispatch lets query processors handle it,
 * and equality and hashing extend the superclass's versions with the two local fields.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.DescribeQuery;
import com.clarkparsia.pellet.api.query.QueryVisitor;
import com.clarkparsia.pellet.api.query.QueryVisitorVoid;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.selrobex.common.hash.HashCodeUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;

/**
 * <p>
 * Default Implementation of DescribeQuery.
 * </p>
 */
public class DescribeQueryImpl extends AbstractQueryImpl<Iterator<Axiom>> implements DescribeQuery {

	// TODO: we can hold these as just a list if we don't support both describe
	// *an* and describe all
	private final Set<Entity> describeEntities = new HashSet<>();

	/**
	 * Set through setDescribeAll; nothing in this class connects this flag to describeEntities.
	 */
	private boolean describeAll;

	@Override
	public void accept(final QueryVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public <T> T accept(final QueryVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	/**
	 * Entities are kept in a hash set, so adding one twice has no effect and there is no order of
	 * insertion.
	 */
	@Override
	public void removeDescribeEntity(final Entity theVar) {
		describeEntities.remove(theVar);
	}

	@Override
	public void addDescribeEntity(final Entity theVar) {
		describeEntities.add(theVar);
	}

	@Override
	public Set<Entity> getDescribeEntities() {
		// Returns the internal set itself, so changes made through it alter this query and its
		// hash code.
		return describeEntities;
	}

	@Override
	public boolean isDescribeAll() {
		return describeAll;
	}

	@Override
	public void setDescribeAll(final boolean theSet) {
		describeAll = theSet;
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the entity set and the flag, consistent with the
		// fields that equals compares.
		int hashCode = super.hashCode();
		hashCode = HashCodeUtil.hash(hashCode, describeEntities);
		hashCode = HashCodeUtil.hash(hashCode, describeAll);
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		// Any DescribeQuery implementation can compare equal, provided the superclass part matches
		// and the two values read through the interface getters are equal.
		if (!(obj instanceof DescribeQuery && super.equals(obj))) {
			return false;
		}

		DescribeQuery aOther = (DescribeQuery) obj;

		return Objects.equal(describeEntities, aOther.getDescribeEntities())
			   && describeAll == aOther.isDescribeAll();
	}
}
