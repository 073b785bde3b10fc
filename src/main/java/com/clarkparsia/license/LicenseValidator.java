package com.clarkparsia.license;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * <p>Utility for validating license files and translating them into readable License
 * instances.</p>
 *
 */
public final class LicenseValidator implements LicenseConstants {

	/**
	 * The product that we want to validate the license as being valid for.
	 */
	private final String mProduct; 
	
	/**
	 * The version of the product that we want to validate the license as being valid for.
	 */
	private final String mVersion;

	/**
	 * Required features for a license to be valid for this product.
	 */
	private final ImmutableMap<String, String> mFeatures;

	/**
	 * Instances are immutable. Each with- or using- call returns a new validator and leaves this
	 * one unchanged.
	 */
	private LicenseValidator(final String theProduct, final String theVersion, ImmutableMap<String, String> theMap) {
		mProduct = theProduct;
		mVersion = theVersion;
		mFeatures = theMap;
	}

	/**
	 * Set the identifier of the product that the License should be validated for.
	 *
	 * @param theProduct the product identitier the license should be valid for
	 * @return a LicenseValidator for the provided productId
	 */
	public static LicenseValidator forProduct(final String theProduct) {
		// No version check and no required features until withVersion or usingFeature add them.
		return new LicenseValidator(theProduct, null, ImmutableMap.<String, String>of());
	}

	/**
	 * Set the version of the product that the License should be allowed to use.
	 *
	 * @param theVersion the version of the product
	 * @return a LicenseValidator for the provided version
	 */
	public LicenseValidator withVersion(final String theVersion) {
		return new LicenseValidator(mProduct, theVersion, mFeatures);
	}

	/**
	 * Add specific features/constraints for a license to be valid.
	 *
	 * @param theKey the key of a required feature
	 * @param theValue the required value of the feature
	 * @return a LicenseValidator that also requires the provided feature
	 */
	public LicenseValidator usingFeature(String theKey, String theValue) {
		// Adding the same key twice makes the map builder throw IllegalArgumentException on build.
		return new LicenseValidator(mProduct, mVersion, ImmutableMap.<String, String>builder().putAll(mFeatures).put(theKey, theValue).build());
	}

	/**
	 * Validate the license and return the License specified by the contents of the
	 * license file.
	 *
	 * @param theFile the license file
	 * @return the parsed and validated License
	 * @throws InvalidLicenseException if the license file is not a valid license for the product and version used by this validator
	 * @throws ExpiredLicenseException if the license file is expired.
	 */
	public License validate(final File theFile) throws InvalidLicenseException, ExpiredLicenseException, IOException {
		// The product id becomes the license subject that the manager verifies the file against.
		final LicenseManager aManager = new LicenseManager(new PublicLicenseParam(mProduct));

		FileInputStream aInput = null;

		try {
			aInput = new FileInputStream(theFile);

			LicenseContent aContent = aManager.verify(ByteStreams.toByteArray(aInput));

			// An expired license is rejected before the version and feature checks. The message
			// depends on the stored type name, and an unknown or missing type gets the generic
			// text.
			if (aContent instanceof ExpiredLicenseContent) {
				final String aType = (String) ((ExpiredLicenseContent) aContent).getExtra().get("type");
				
				if (aType != null) {
					if (aType.equals("Trial")) {
						throw new ExpiredLicenseException("This trial license has expired.");
					}
					else if (aType.equals("Subscription")) {
						throw new ExpiredLicenseException("This subscription has ended as of "+ aContent.getNotAfter().toString() + ".\nPlease contact sales to renew");
					}
				}
								
				throw new ExpiredLicenseException("This license has expired.");
			}

			final License aInfo = new LicenseContentLicense(aContent);

			// The license holds a version expression, possibly with wildcards. The validator's
			// version is the concrete version matched against it.
			if (mVersion != null) {
				// check the current version against the licensed version expression
				final boolean isValid = VersionValidator.forExpression(aInfo.getVersion()).isValid(mVersion);
					
				if (!isValid) {
					throw new InvalidLicenseVersionException(
							String.format("The license is for version %s, the current version of the product is %s.", aInfo.getVersion(), mVersion)
					);
				}
			}

			// Every required feature must be present with an exactly equal value. Extra keys in
			// the license are ignored.
			for (Map.Entry<String, String> aEntry : mFeatures.entrySet()) {
				final String aValue = aInfo.getData().get(aEntry.getKey());

				if (aValue == null) {
					throw new InvalidLicenseException("The license is missing a required feature");
				}

				if (!aValue.equals(aEntry.getValue())) {
					throw new InvalidLicenseException("The license has an invalid value for a required feature");
				}
			}

			return aInfo;
		}
		catch (ExpiredLicenseException e) {
			// This is caught first so the general handler below cannot wrap expiry in
			// InvalidLicenseException.
			throw e;
		}
		catch (Exception e) {
			// InvalidLicenseException and its subclasses pass through unchanged. Anything else,
			// including an IOException while reading the file, is wrapped in
			// InvalidLicenseException.
			Throwables.propagateIfInstanceOf(e, InvalidLicenseException.class);
			
			throw new InvalidLicenseException(e);
		}
		finally {
			// The stream is closed on every path. Only a failure in this close() escapes as
			// IOException.
			if (aInput != null)
				aInput.close();
		}		
	}
}
