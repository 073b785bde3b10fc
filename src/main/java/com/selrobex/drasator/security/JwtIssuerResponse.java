/*
 * Holds three strings that describe a JWT issuer as an immutable value. Equality, hash code and
 * text output all use the audience, the issuer id and the username claim together.
 */
package com.selrobex.drasator.security;

import java.util.Objects;

/**
 * The public description of a configured JWT issuer: the audience its tokens must carry, its id and the claim that
 * holds the user name.
 */
public final class JwtIssuerResponse {

	private final String mAudience;

	private final String mIssuerId;

	private final String mUsernameField;

	/**
	 * Any of the three fields may be null. equals and hashCode go through Objects, so a null field
	 * equals a null field and hashes without error.
	 */
	public JwtIssuerResponse(final String theAudience, final String theIssuerId, final String theUsernameField) {
		mAudience = theAudience;
		mIssuerId = theIssuerId;
		mUsernameField = theUsernameField;
	}

	public String getAudience() {
		return mAudience;
	}

	public String getIssuerId() {
		return mIssuerId;
	}

	public String getUsernameField() {
		return mUsernameField;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		// The instanceof test also rejects null. Because the class is final, no subclass can make
		// equals asymmetric.
		if (!(theObj instanceof JwtIssuerResponse)) {
			return false;
		}
		final JwtIssuerResponse aOther = (JwtIssuerResponse) theObj;
		return Objects.equals(mAudience, aOther.mAudience)
		       && Objects.equals(mIssuerId, aOther.mIssuerId)
		       && Objects.equals(mUsernameField, aOther.mUsernameField);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mAudience, mIssuerId, mUsernameField);
	}

	@Override
	public String toString() {
		return "JwtIssuerResponse{audience=" + mAudience + ", issuerId=" + mIssuerId + ", usernameField=" + mUsernameField + "}";
	}
}
