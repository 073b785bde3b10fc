package com.clarkparsia.license;

/**
 * The kinds of licenses.
 */
public enum LicenseType {
	/**
	 * A limited time evaluation license
	 */
	Trial,
	/**
	 * A license valid until its expiration date
	 */
	Subscription,
	/**
	 * A license that does not expire
	 */
	Perpetual
}
