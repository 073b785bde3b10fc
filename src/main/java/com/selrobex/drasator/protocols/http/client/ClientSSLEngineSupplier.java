/*
 * Builds the TLS context of the HTTP client from the JVM's standard javax.net.ssl store
 * properties. A key store gives the client certificates and a trust store gives the accepted
 * servers; a store that is not named is left null, so the JSSE default takes its place.
 */
package com.selrobex.drasator.protocols.http.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSL context of the HTTP client, from the key and trust stores named by the <code>javax.net.ssl.*</code>
 * system properties (each store only when its property is set).
 */
final class ClientSSLEngineSupplier {

	/**
	 * @return the SSL context
	 * @throws SSLException if a store cannot be read
	 */
	SSLContext getCxt() throws SSLException {
		// Any failure, such as a missing file, a wrong password, an unknown store type or
		// algorithm, is caught below and rethrown as one SSLException that keeps the cause.
		try {
			KeyManagerFactory aKeyManagers = null;
			final String aKeyStore = System.getProperty("javax.net.ssl.keyStore");
			if (aKeyStore != null) {
				// With no key store password property the password is an empty char array. The
				// same array both opens the store and unlocks its keys.
				final char[] aPassword = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
				final KeyStore aStore = load(aKeyStore, System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()), aPassword);
				aKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				aKeyManagers.init(aStore, aPassword);
			}

			TrustManagerFactory aTrustManagers = null;
			final String aTrustStore = System.getProperty("javax.net.ssl.trustStore");
			if (aTrustStore != null) {
				final String aPasswordProperty = System.getProperty("javax.net.ssl.trustStorePassword");
				// The trust store password stays null when unset; KeyStore.load then reads the
				// store without checking its integrity.
				final char[] aPassword = aPasswordProperty == null ? null : aPasswordProperty.toCharArray();
				final KeyStore aStore = load(aTrustStore, System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()), aPassword);
				aTrustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Trust managers need only the store, without a password, because they read
				// certificates, not private keys.
				aTrustManagers.init(aStore);
			}

			final SSLContext aContext = SSLContext.getInstance("TLS");
			// A null array in either place makes SSLContext use the installed default managers,
			// and the null third argument uses the default SecureRandom.
			aContext.init(aKeyManagers == null ? null : aKeyManagers.getKeyManagers(),
			              aTrustManagers == null ? null : aTrustManagers.getTrustManagers(),
			              null);
			return aContext;
		}
		catch (Exception e) {
			throw new SSLException("Could not set up SSL for the client: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a store of the given type and loads it from the file. The stream is closed by
	 * try-with-resources even when loading fails.
	 */
	private static KeyStore load(final String thePath, final String theType, final char[] thePassword) throws Exception {
		final KeyStore aStore = KeyStore.getInstance(theType);
		try (InputStream aIn = new FileInputStream(thePath)) {
			aStore.load(aIn, thePassword);
		}
		return aStore;
	}
}
