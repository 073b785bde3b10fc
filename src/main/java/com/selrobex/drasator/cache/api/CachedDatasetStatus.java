/*
 * Immutable value holding a cached dataset's name, the target holding it and its status. Target
 * and status may be null when read from JSON that lacks them. Equality and hashing use all three
 * fields.
 */
package com.selrobex.drasator.cache.api;

import java.util.Objects;

import com.drasator.stark.IRI;

/**
 * The status of a cached dataset as the server reports it.
 */
public final class CachedDatasetStatus {

	private final IRI mName;

	private final String mTarget;

	private final String mStatus;

	public CachedDatasetStatus(final IRI theName, final String theTarget, final String theStatus) {
		mName = theName;
		mTarget = theTarget;
		mStatus = theStatus;
	}

	/**
	 * @return the name of the cached dataset
	 */
	public IRI getName() {
		return mName;
	}

	/**
	 * @return the name of the cache target that holds the dataset
	 */
	public String getTarget() {
		return mTarget;
	}

	/**
	 * @return the status, e.g. whether the cache is up to date
	 */
	public String getStatus() {
		return mStatus;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof CachedDatasetStatus)) {
			return false;
		}
		final CachedDatasetStatus aOther = (CachedDatasetStatus) theObj;
		return Objects.equals(mName, aOther.mName) && Objects.equals(mTarget, aOther.mTarget) && Objects.equals(mStatus, aOther.mStatus);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mName, mTarget, mStatus);
	}

	@Override
	public String toString() {
		// For example, name urn:c, target t1 and status ok give "urn:c (t1): ok", and a null
		// target prints as null.
		return mName + " (" + mTarget + "): " + mStatus;
	}
}
