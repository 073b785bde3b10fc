/*
 * Keeps the head and an immutable body list. The constructor computes the variable list and the
 * hash once, and both are reused for equality and hashing.
 */
package com.clarkparsia.blackout;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An immutable clause. Two clauses are equal when their heads are equal and their bodies hold equal atoms in the
 * same order.
 */
public class ClauseImpl implements Clause {

	private final Term mHead;

	private final ImmutableList<Term> mBody;

	private final ImmutableList<Variable> mVariables;

	private final int mHashCode;

	ClauseImpl(final Iterable<Term> theBody, final Term theHead) {
		mHead = theHead;
		mBody = ImmutableList.copyOf(theBody);

		// The insertion-ordered set drops repeats but keeps first-seen order: for head p(x,y) and
		// body q(y,z), the variables are x, y, z.
		final LinkedHashSet<Variable> aVariables = Sets.newLinkedHashSet();
		if (mHead != null) {
			aVariables.addAll(mHead.getVariables());
		}
		for (Term aAtom : mBody) {
			aVariables.addAll(aAtom.getVariables());
		}
		mVariables = ImmutableList.copyOf(aVariables);
		// Cached, because the head and body it covers never change after construction.
		mHashCode = Objects.hash(mHead, mBody);
	}

	/**
	 * A copy sharing the (immutable) head, body and variables of the clause.
	 */
	ClauseImpl(final ClauseImpl theClause) {
		mHead = theClause.mHead;
		mBody = theClause.mBody;
		mVariables = theClause.mVariables;
		mHashCode = theClause.mHashCode;
	}

	@Override
	public Term getHead() {
		return mHead;
	}

	@Override
	public List<Term> getBody() {
		return mBody;
	}

	@Override
	public List<Variable> getVariables() {
		return mVariables;
	}

	@Override
	public boolean isTautology() {
		return mBody.contains(mHead);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == this) {
			return true;
		}
		// Any ClauseImpl subclass equals a plain ClauseImpl with the same head and body, since
		// only these are compared.
		if (!(theObject instanceof ClauseImpl)) {
			return false;
		}
		final ClauseImpl aClause = (ClauseImpl) theObject;
		// The cached hashes are compared first to reject most unequal clauses cheaply. Body order
		// counts, so p :- a, b differs from p :- b, a.
		return mHashCode == aClause.mHashCode && Objects.equals(mHead, aClause.mHead) && mBody.equals(aClause.mBody);
	}

	/**
	 * Written as "head :- atom1, atom2"; a clause with an empty body prints only its head.
	 */
	@Override
	public String toString() {
		return mBody.isEmpty() ? String.valueOf(mHead) : mHead + " :- " + Joiner.on(", ").join(mBody);
	}
}
