/*
 * A clause that remembers the main and side premises it was inferred from, both exposed through
 * InferredClause. The constructor requires both premises and throws NullPointerException via
 * Preconditions.checkNotNull when either is null.
 */
package com.clarkparsia.blackout;

import shadow.com.google.common.google.common.base.Preconditions;

public final class InferredClauseImpl extends ClauseImpl implements InferredClause {

	private final Clause mMain;
	private final Clause mSide;

	InferredClauseImpl(final Iterable<Term> theBody, final Term theHead, final Clause theMainPremise, final Clause theSidePremise) {
		super(theBody, theHead);

		mMain = Preconditions.checkNotNull(theMainPremise, "main premise must be != null");
		mSide = Preconditions.checkNotNull(theSidePremise, "side premise must be != null");
	}

	@Override
	public Clause mainPremise() {
		return mMain;
	}

	@Override
	public Clause sidePremise() {
		return mSide;
	}

	/**
	 * The copy shares the same premise objects as the source clause rather than copying them.
	 */
	InferredClauseImpl(final InferredClauseImpl theClause) {
		super(theClause);

		mMain = theClause.mMain;
		mSide = theClause.mSide;
	}
}
