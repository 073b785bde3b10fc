/*
 * Collects the head, body, source object and premises in mutable fields, then turns them into one
 * of three clause kinds when buildClause is called.
 */
package com.clarkparsia.blackout;

import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Fluent builder for clauses. An original object makes an {@link ObjectClause}, a main and a side premise make an
 * {@link InferredClause}, otherwise a plain clause is built. A builder may be reused after {@link #reset()}.
 */
public final class ClauseBuilder {

	/**
	 * Working body. buildClause copies it, so later changes to the builder do not reach clauses
	 * already built.
	 */
	private final List<Term> mBody = Lists.newArrayList();

	/**
	 * May stay null. ClauseImpl skips a null head when collecting variables.
	 */
	private Term mHead;

	private Object mOriginal;

	private Clause mMain;

	private Clause mSide;

	private ClauseBuilder() {
	}

	public static ClauseBuilder newClause() {
		return new ClauseBuilder();
	}

	/**
	 * Forgets head, body, original and premises.
	 */
	public ClauseBuilder reset() {
		mBody.clear();
		mHead = null;
		mOriginal = null;
		mMain = null;
		mSide = null;
		return this;
	}

	public ClauseBuilder original(final Object theOriginal) {
		mOriginal = theOriginal;
		return this;
	}

	public ClauseBuilder mainPremise(final Clause theMain) {
		mMain = theMain;
		return this;
	}

	public ClauseBuilder sidePremise(final Clause theSide) {
		mSide = theSide;
		return this;
	}

	public ClauseBuilder head(final Term theHead) {
		mHead = theHead;
		return this;
	}

	/**
	 * Replaces the body atoms given before.
	 */
	public ClauseBuilder body(final Iterable<? extends Term> theBody) {
		mBody.clear();
		Iterables.addAll(mBody, theBody);
		return this;
	}

	public ClauseBuilder body(final Term... theBody) {
		return body(Arrays.asList(theBody));
	}

	public Clause buildClause() {
		final List<Term> aBody = Lists.newArrayList(mBody);
		// The original object takes precedence: a builder given both an original and premises
		// builds an ObjectClauseImpl and drops the premises.
		if (mOriginal != null) {
			return new ObjectClauseImpl<>(aBody, mHead, mOriginal);
		}
		else if (mMain != null && mSide != null) {
			return new InferredClauseImpl(aBody, mHead, mMain, mSide);
		}
		else {
			return new ClauseImpl(aBody, mHead);
		}
	}
}
