/*
 * A license failure type whose constructors only forward a message, a cause or both to
 * DrasatorException, adding no state of its own.
 */
package com.selrobex.drasator;

/**
 * The license does not allow an operation, or the license data could not be read.
 */
public class DrasatorLicenseException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DrasatorLicenseException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorLicenseException(final Throwable theCause) {
		super(theCause);
	}

	public DrasatorLicenseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
