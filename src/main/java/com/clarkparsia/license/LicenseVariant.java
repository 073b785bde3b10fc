package com.clarkparsia.license;

/**
 * The editions of the product a license is for.
 */
public enum LicenseVariant {
	/**
	 * The free edition, with the features and limits of the community edition unless the license data says otherwise
	 */
	Community,
	/**
	 * The full edition
	 */
	Enterprise
}
