/*
 * Hooks into the license library's verification step. The key is turned into a certificate, the
 * notary checks it, and its content is then either wrapped as expired or validated and returned.
 */
package com.clarkparsia.license;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.xml.GenericCertificate;

import java.util.Date;

/**
 * <p>Verifies license keys: the key is decrypted, its signature checked against the issuer's public certificate,
 * and its content validated. A key that is genuine but past its expiration date is returned as
 * {@link ExpiredLicenseContent} rather than refused, any other failure is thrown.</p>
 */
final class LicenseManager extends de.schlichtherle.license.LicenseManager {

	LicenseManager(final LicenseParam theParam) {
		super(theParam);
	}

	@Override
	protected synchronized LicenseContent verify(final byte[] theKey, final LicenseNotary theNotary) throws Exception {
		// Decoding and the notary check come first, and either throws for an unreadable key or a
		// key not signed by the issuer, so no content is read before both pass.
		final GenericCertificate aCertificate = getPrivacyGuard().key2cert(theKey);
		theNotary.verify(aCertificate);

		final LicenseContent aContent = (LicenseContent) aCertificate.getContent();

		// Expiry is tested before validate, so an expired key skips the remaining checks. A null
		// end date means the key never expires.
		if (aContent.getNotAfter() != null && new Date().after(aContent.getNotAfter())) {
			return new ExpiredLicenseContent(aContent);
		}

		validate(aContent);

		return aContent;
	}
}
