/*
 * The account state is held in volatile fields, so a value set by one thread is seen by the next
 * read in another. Nothing ties the fields together, so setting two of them is not a single atomic
 * update.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.User;

/**
 * Default implementation of a user. Its identity is its name; the flags and password hashes are mutable state
 * loaded from and written to the security store.
 */
final class UserImpl extends AbstractNamedResource implements User {

	private volatile boolean mEnabled;

	private volatile boolean mSuperUser;

	/**
	 * Starts as an empty string, not null, so a freshly built user returns an empty hash until a
	 * setter stores one.
	 */
	private volatile String mHashedPassword = "";

	/**
	 * Same empty starting value as the bcrypt hash, for the same reason.
	 */
	private volatile String mSha1Password = "";

	/**
	 * Has no initial value, so the change time reads as null until a setter provides one.
	 */
	private volatile Long mPwChangedTimestamp;

	/**
	 * Sets only the two flags; the hashes and timestamp are filled in by setters after
	 * construction.
	 */
	UserImpl(final String theName, final boolean theEnabled, final boolean theSuperUser) {
		super(CoreResourceType.USER, theName);
		mEnabled = theEnabled;
		mSuperUser = theSuperUser;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public void setEnabled(final boolean theEnabled) {
		mEnabled = theEnabled;
	}

	@Override
	public boolean isSuperUser() {
		return mSuperUser;
	}

	@Override
	public void setSuperUser(final boolean theSuperUser) {
		mSuperUser = theSuperUser;
	}

	@Override
	public String getHashedPassword() {
		return mHashedPassword;
	}

	@Override
	public void setHashedPassword(final String theHashedPassword) {
		mHashedPassword = theHashedPassword;
	}

	@Override
	public String getSha1Password() {
		return mSha1Password;
	}

	@Override
	public void setSha1Password(final String theSha1Password) {
		mSha1Password = theSha1Password;
	}

	@Override
	public Long getPwChangeTime() {
		return mPwChangedTimestamp;
	}

	@Override
	public void setPwChangedTimestamp(final Long theTimestamp) {
		mPwChangedTimestamp = theTimestamp;
	}
}
