/*
 * Copies a verified license content into a distinct subclass, so callers can detect expiry by its
 * type.
 */
package com.clarkparsia.license;

import de.schlichtherle.license.LicenseContent;

import java.util.Map;

/**
 * <p>The content of a verified license key whose expiration date has passed. It is returned instead of failing the
 * verification so that the validator can tell which kind of license expired.</p>
 */
final class ExpiredLicenseContent extends LicenseContent {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is copied through its setter, so the holder, issuer, dates, consumer data, info
	 * and extra match the source.
	 */
	ExpiredLicenseContent(final LicenseContent theContent) {
		setHolder(theContent.getHolder());
		setIssuer(theContent.getIssuer());
		setSubject(theContent.getSubject());
		setIssued(theContent.getIssued());
		setNotBefore(theContent.getNotBefore());
		setNotAfter(theContent.getNotAfter());
		setConsumerType(theContent.getConsumerType());
		setConsumerAmount(theContent.getConsumerAmount());
		setInfo(theContent.getInfo());
		setExtra(theContent.getExtra());
	}

	/**
	 * The extra data of a license is its data map.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getExtra() {
		return (Map<String, Object>) super.getExtra();
	}
}
