package com.clarkparsia.license;

import de.schlichtherle.license.KeyStoreParam;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Key store parameters for the public key store, loaded from the classpath or else from the file system.</p>
 *
 */
final class PublicKeyStoreParam implements KeyStoreParam, LicenseConstants {

	@Override
	public InputStream getStream() throws IOException {
		final String aName = PUBLIC_KEYSTORE;
		
		// The classpath resource is tried first. Only if it is absent is the same name opened as a
		// file path relative to the working directory, which throws FileNotFoundException if it is
		// missing there too.
		InputStream aIn = Utils.classLoaderToUse(this.getClass()).getResourceAsStream(aName);
			
		if (aIn == null) {
			aIn = new FileInputStream(aName);
		}

		return aIn;		
	}	

	@Override
	public String getAlias() {
		return ALIAS;
	}

	@Override
	public String getStorePwd() {
		return STORE_PWD;
	}

	@Override
	public String getKeyPwd() {
		// No key password is supplied for this store.
		return null;
	}
}
