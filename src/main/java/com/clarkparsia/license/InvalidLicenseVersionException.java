/*
 * A subclass, so handlers catching InvalidLicenseException also catch version mismatches.
 */
package com.clarkparsia.license;

/**
 * Thrown when a license does not cover the version of the product.
 */
public class InvalidLicenseVersionException extends InvalidLicenseException {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseVersionException(final String theMessage) {
		super(theMessage);
	}
}
