/*
 * Reads four licence properties once, at construction: whether users and roles may be edited, and
 * how many of each are allowed. It then serves them through the SecurityLimit getters. Because it
 * is a singleton, the licence is read once per injector.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class SecurityLicenseLimit implements SecurityLimit {

	public static InfoProperty<Boolean> USERS_EDITABLE = DrasatorLicense.property("security.users.editable", Boolean.class);

	public static InfoProperty<Boolean> ROLES_EDITABLE = DrasatorLicense.property("security.roles.editable", Boolean.class);

	public static InfoProperty<Integer> USERS_LIMIT = DrasatorLicense.property("security.users.limit", Integer.class);

	public static InfoProperty<Integer> ROLES_LIMIT = DrasatorLicense.property("security.roles.limit", Integer.class);

	private final boolean mUsersEditable;

	private final boolean mRolesEditable;

	private final int mUsersLimit;

	private final int mRolesLimit;

	@Inject
	SecurityLicenseLimit(final DrasatorLicense theLicense) {
		// getData yields boxed values that are unboxed into primitive fields, so a null property
		// value makes construction fail with NullPointerException.
		mUsersEditable = theLicense.getData(USERS_EDITABLE);

		mRolesEditable = theLicense.getData(ROLES_EDITABLE);

		mUsersLimit = theLicense.getData(USERS_LIMIT);

		mRolesLimit = theLicense.getData(ROLES_LIMIT);
	}

	@Override
	public boolean isUsersEditable() {
		return mUsersEditable;
	}

	@Override
	public int getUsersLimit() {
		return mUsersLimit;
	}

	@Override
	public boolean isRolesEditable() {
		return mRolesEditable;
	}

	@Override
	public int getRolesLimit() {
		return mRolesLimit;
	}
}
