/*
 * Checked exception built either from a message or from the cause of a failed read or check.
 */
package com.clarkparsia.license;

/**
 * Thrown when a license key is not a valid license for the product: it cannot be read or verified, or does not
 * cover the product or its features. The cause, if any, tells why the key could not be read or verified.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(final String theMessage) {
		super(theMessage);
	}

	public InvalidLicenseException(final Throwable theCause) {
		super(theCause);
	}
}
