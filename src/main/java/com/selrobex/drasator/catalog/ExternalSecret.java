/*
 * Serializable value that names a secret by provider and name; equality and hashing use both
 * fields, and either may be null.
 */
package com.selrobex.drasator.catalog;

import java.io.Serializable;
import java.util.Objects;

/**
 * A secret kept outside the server, in a secret manager: the credentials hold where to find it, not its value.
 */
public class ExternalSecret implements Serializable {

	/**
	 * Kept fixed so that serialized forms stay readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private final String mProvider;

	private final String mName;

	/**
	 * @param theProvider the secret manager that holds the secret
	 * @param theName     the name of the secret in the secret manager
	 */
	public ExternalSecret(final String theProvider, final String theName) {
		mProvider = theProvider;
		mName = theName;
	}

	public String getProvider() {
		return mProvider;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof ExternalSecret)) {
			return false;
		}
		final ExternalSecret aOther = (ExternalSecret) theObj;
		return Objects.equals(mProvider, aOther.mProvider) && Objects.equals(mName, aOther.mName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mProvider, mName);
	}

	@Override
	public String toString() {
		// For example, provider p and name s give "p:s".
		return mProvider + ":" + mName;
	}
}
