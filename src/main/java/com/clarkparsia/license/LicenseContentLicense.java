/*
 * Presents verified license file content as a License. Most fields are read by string key from the
 * content's extra map, while variant, quantity, expiration and issue date come from the content's
 * own properties. Nothing is cached: each getter reads the content again, and getData builds a
 * fresh immutable copy on every call.
 */
package com.clarkparsia.license;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * <p>License view backed by the contents of a verified license file.</p>
 *
 */
final class LicenseContentLicense implements License, LicenseConstants {

	/**
	 * The content of the License
	 */
	private final LicenseContent mLicenseContent;

	LicenseContentLicense(final LicenseContent theLicenseContent) {
		mLicenseContent = theLicenseContent;
	}

	@Override
	public ImmutableMap<String, String> getData() {
		// The unchecked cast assumes the extra object maps strings to strings, and
		// ImmutableMap.copyOf throws if it holds null keys or values.
		return ImmutableMap.copyOf((Map<String, String>) mLicenseContent.getExtra());
	}

	@Override
	public boolean isFloating() {
		// A missing key and any value other than "true" (case ignored) both give false.
		return getData().containsKey("floating") && Boolean.parseBoolean(getData().get("floating"));
	}

	@Override
	public Person getLicensee() {
		return new PersonImpl(getData().get("name"), getData().get("email"), new CompanyImpl(getData().get("company")));
	}

	@Override
	public String getNote() {
		return getData().get("note");
	}

	@Override
	public String getVersionIssued() {
	    return getData().get("version_issued");
	}

	@Override
	public LicenseVariant getVariant() {
		return LicenseVariant.valueOf(mLicenseContent.getConsumerType());
	}

	@Override
	public LicenseType getType() {
		String aName = getData().get("type");

		if (aName == null) {
			// With no stored type, the type is inferred: a download license is Trial, otherwise an
			// expiration date means Subscription and no date means Perpetual.
			return isDownload() ? LicenseType.Trial : (getExpirationDate() != null ? LicenseType.Subscription : LicenseType.Perpetual);
		}

		return LicenseType.valueOf(aName);
	}

	@Override
	public boolean isDownload() {
		return getData().containsKey("download") && Boolean.parseBoolean(getData().get("download"));
	}

	@Override
	public Date getExpirationDate() {
		if (mLicenseContent.getNotAfter() == null) {
			return null;
		}
		return mLicenseContent.getNotAfter();
	}

	@Override
	public Date getSupportEndDate() {
		// The value is epoch milliseconds stored as text, so "0" gives the epoch itself;
		// non-numeric text throws NumberFormatException.
		return getData().containsKey("maintenance")
				   ? new Date(Long.parseLong(getData().get("maintenance")))
				   : null;
	}

	@Override
	public String getProduct() {
	    return getData().get("product_id");
	}

	@Override
	public String getVersion() {
	    return getData().get("product_version");
	}

	@Override
	public int getQuantity() {
		return mLicenseContent.getConsumerAmount();
	}

	@Override
	public Date getIssueDate() {
		return mLicenseContent.getIssued();
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString(getData().get("license_id"));
	}
}
