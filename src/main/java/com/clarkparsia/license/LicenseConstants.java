package com.clarkparsia.license;

/**
 * <p>The parameters under which license keys are verified.</p>
 *
 * <p>Keys are verified with the public certificate of the license issuer, read from the {@link #PUBLIC_KEYSTORE}
 * resource (or, if it is not on the classpath, the file of that name). That keystore is not part of this project, so
 * no key can be verified: validation always fails.</p>
 */
interface LicenseConstants {

	/**
	 * The name of the keystore holding the issuer's public certificate
	 */
	String PUBLIC_KEYSTORE = "publicCerts.store";

	/**
	 * The alias of the public certificate in the keystore
	 */
	String ALIAS = "publiccert";

	/**
	 * The password of the public keystore
	 */
	String STORE_PWD = "publicstore1";

	/**
	 * The password of the encryption of license keys
	 */
	String CIPHER_PWD = "licensecipher1";
}
