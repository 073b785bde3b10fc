/*
 * Supplies the licensing library's cipher parameter with the shared key password constant from
 * LicenseConstants.
 */
package com.clarkparsia.license;

import de.schlichtherle.license.CipherParam;

/**
 * <p>Cipher param for DefaultLicense implementations.</p>
 *
 */
final class DefaultCipherParam implements CipherParam, LicenseConstants {

	@Override
	public String getKeyPwd() {
		return CIPHER_PWD;
	}
}
