/*
 * Pairs a clause's body and head with a required source object, which original() returns as
 * stored.
 */
package com.clarkparsia.blackout;

import shadow.com.google.common.google.common.base.Preconditions;

public final class ObjectClauseImpl<T> extends ClauseImpl implements ObjectClause<T> {

	private final T mObject;

	ObjectClauseImpl(Iterable<Term> theBody, Term theHead, T theObject) {
		super(theBody, theHead);

		// A null object fails here with a NullPointerException, so original() never returns null.
		mObject = Preconditions.checkNotNull(theObject, "object must be != null in ObjectClauseImpl");
	}

	@Override
	public T original() {
		return mObject;
	}

}
