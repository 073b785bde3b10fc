/*
 * Checked exception for an expired license. It carries only a message.
 */
package com.clarkparsia.license;

/**
 * Thrown when a license has expired.
 */
public class ExpiredLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpiredLicenseException(final String theMessage) {
		super(theMessage);
	}
}
