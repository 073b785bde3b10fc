/*
 * Wraps one required company name as an immutable value object: equality and hash code depend only
 * on the name, and toString returns the name unchanged.
 */
package com.clarkparsia.license;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Implementation for a company.</p>
 *
 */
public final class CompanyImpl implements Company {

	/**
	 * The name of the company.
	 */
	private final String mName;

	public CompanyImpl(final String theName) {
		// A null name fails here with a NullPointerException, so the other methods never see null.
		mName = Preconditions.checkNotNull(theName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof CompanyImpl) {
			return Objects.equal(mName, ((CompanyImpl)theObj).mName);
		}
		return false;
	}

	@Override
	public String toString() {
		return mName;
	}

	@Override
	public String getName() {
		return mName;
	}
}
