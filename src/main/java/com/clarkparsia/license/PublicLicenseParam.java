/*
 * Bundles what the licensing library needs to verify a license for one subject: the subject
 * string, a preferences source, the public key store parameters and the cipher parameters. The key
 * store and cipher parameter objects are created anew on each call.
 */
package com.clarkparsia.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

import shadow.com.google.common.google.common.base.Supplier;
import shadow.com.google.common.google.common.base.Suppliers;

/**
 * <p>Public license parameters.</p>
 *
 */
final class PublicLicenseParam implements LicenseParam, LicenseConstants {

	/**
	 * The subject of the license
	 */
	private final String mSubject;

	/**
	 * a supplier of the default preferences
	 */
	private final Supplier<Preferences> mPreferencesSupplier;

	PublicLicenseParam(final String theSubject) {
		// With this default supplier, getPreferences returns null.
		this(theSubject, Suppliers.<Preferences>ofInstance(null));
	}

	PublicLicenseParam(final String theSubject, final Supplier<Preferences> thePreferencesSupplier) {
		mSubject = theSubject;
		mPreferencesSupplier = thePreferencesSupplier;
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	@Override
	public Preferences getPreferences() {
		// Delegates to the supplier on each call.
		return mPreferencesSupplier.get();
	}

	@Override
	public KeyStoreParam getKeyStoreParam() {
        return new PublicKeyStoreParam();
    }

	@Override
	public CipherParam getCipherParam() {
		return new DefaultCipherParam();
	}
}
