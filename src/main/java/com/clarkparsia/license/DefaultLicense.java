package com.clarkparsia.license;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Implementation of a License that uses a builder model.
 *
 */
public final class DefaultLicense implements License {

	/**
	 * The product license.
	 */
	private final String mProductId;

	/**
	 * The product version
	 */
	private final String mVersion;

	/**
	 * The other data.
	 */
	private final ImmutableMap<String, String> mMetadata;

	/**
	 * The product version issued
	 */
	private final String mVersionIssued;

	/**
	 * The person.
	 */
	private final Person mPerson;

	/**
	 * The amount
	 */
	private final int mQuantity;

	/**
	 * The issue date
	 */
	private final Date mIssueDate;

	/**
	 * The type
	 */
	private final LicenseType mType;

	/**
	 * The variant
	 */
	private final LicenseVariant mVariant;

	/**
	 * The note
	 */
	private final String mNote;

	/**
	 * The expires date.
	 */
	private final Date mExpirationDate;

	/**
	 * The support end date
	 */
	private final Date mSupportEndDate;

	private final UUID mId;

	private final boolean mFloating;

	private final boolean mDownload;

	public DefaultLicense(final Person thePerson,
						  final UUID theId,
						  final String theProductId,
						  final String theVersion,
						  final String theVersionIssued,
						  final LicenseVariant theVariant,
						  final LicenseType theType,
						  final int theQuantity,
						  final Date theIssueDate,
						  final Date theExpirationDate,
						  final Date theSupportEndDate,
						  final boolean theDownload,
						  final boolean theFloating,
						  final String theNote,
						  final Map<String, String> theMetadata)
	{
		// Only licensee and product are checked here. Version, dates, type and note may be null
		// when this constructor is called directly; build() enforces more.
		Preconditions.checkArgument(thePerson != null, "You must supply an email address for the licensee");
		Preconditions.checkArgument(theProductId != null, "You must supply a product to be licensed.");

		mDownload = theDownload;
		mFloating = theFloating;
		mIssueDate = theIssueDate;
		mSupportEndDate = theSupportEndDate; 
		mExpirationDate = theExpirationDate; 
		mPerson = thePerson;
		mProductId = theProductId;
		// Copying keeps later changes to the caller's map from reaching this license. The map must
		// be non-null with no null keys or values, or the copy throws.
		mMetadata = ImmutableMap.copyOf(theMetadata);
		mVersion = theVersion;
		mVersionIssued = theVersionIssued;
		mQuantity = theQuantity;
		mType = theType;
		mVariant = theVariant;
		mNote = theNote;
		mId = theId;
	}

	@Override
	public String getNote() {
		return mNote;
	}

	@Override
	public boolean isDownload() {
		return mDownload;
	}

	@Override
	public boolean isFloating() {
		return mFloating;
	}

	@Override
	public UUID getUUID() {
		return mId;
	}

	@Override
	public ImmutableMap<String, String> getData() {
		return mMetadata;
	}

	@Override
	public Date getExpirationDate() {
		return mExpirationDate;
	}

	@Override
	public Date getIssueDate() {
		return mIssueDate;
	}

	@Override
	public Date getSupportEndDate() {
		return mSupportEndDate;
	}

	@Override
	public Person getLicensee() {
		return mPerson;
	}

	@Override
	public String getProduct() {
		return mProductId;
	}

	@Override
	public String getVersion() {
		return mVersion;
	}
	
	@Override
	public String getVersionIssued() {
		return mVersionIssued;
	}	

	@Override
	public int getQuantity() {
		return mQuantity;
	}

	@Override
	public LicenseType getType() {
		return mType;
	}

	@Override
	public LicenseVariant getVariant() {
		return mVariant;
	}

	/**
	 * Hash and equality cover every field, including the UUID, so two licenses built with the same
	 * settings but different ids are not equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(mId, mVersion, mIssueDate, mExpirationDate, mSupportEndDate, mProductId, mMetadata, mVariant, mType, mPerson, mQuantity, mFloating, mVersionIssued, mNote, mDownload);
	}

	/**
	 * Only DefaultLicense instances compare equal. A LicenseContentLicense with the same data is
	 * never equal to one of these.
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof DefaultLicense) {
			final DefaultLicense aLicense = (DefaultLicense) theObj;
			return Objects.equal(mVersion, aLicense.mVersion)
					   && Objects.equal(mIssueDate, aLicense.mIssueDate)
					   && Objects.equal(mExpirationDate, aLicense.mExpirationDate)
					   && Objects.equal(mSupportEndDate, aLicense.mSupportEndDate)
					   && Objects.equal(mProductId, aLicense.mProductId)
					   && Objects.equal(mMetadata, aLicense.mMetadata)
					   && Objects.equal(mVariant, aLicense.mVariant)
					   && Objects.equal(mType, aLicense.mType)
					   && Objects.equal(mPerson, aLicense.mPerson)
					   && Objects.equal(mId, aLicense.mId)
					   && Objects.equal(mFloating, aLicense.mFloating)
					   && Objects.equal(mDownload, aLicense.mDownload)
					   && Objects.equal(mVersionIssued, aLicense.mVersionIssued)
					   && Objects.equal(mNote, aLicense.mNote)
					   && Objects.equal(mQuantity, aLicense.mQuantity);
		}
		return false;
	}

	/**
	 * Create a new License builder targeteed to the provided person
	 *
	 * @param theLicensee the person to receive the license
	 * @return the new license builder
	 */
	public static Builder to(Person theLicensee) {
		return new Builder(theLicensee);
	}

	/**
	 * Create a new License builder targeteed to the provided person and, if given, their company.
	 *
	 * @param theName the name of the person license recipeint
	 * @param theEmail the email of the person license recipeint
	 * @param theCompany the name of the company of the recipient, or null
	 * @return the new license builder
	 */
	public static Builder to(String theName, String theEmail, final String theCompany) {
		// A null company name means no company. Name and email must be non-null, as PersonImpl
		// rejects null for both.
		return to(new PersonImpl(theName, theEmail, theCompany == null ? null : new CompanyImpl(theCompany)));
	}

	/**
	 * <p>A builder model for creating a license.</p>
	 *
	 */
	public static final class Builder {

		/**
		 * Constant used when you want to specify no duration for some amount of time.
		 *
		 * @see #expiresIn(long, java.util.concurrent.TimeUnit)
		 * @see #supportFor(long, java.util.concurrent.TimeUnit)
		 */
		public static final long NO_DURATION = Long.MIN_VALUE;

		/**
		 * Constant used when you want to specify no maintenance date for a license.
		 *
		 * @see #supportFor(long, java.util.concurrent.TimeUnit)
		 */
		public static final long NO_MAINTENANCE = Long.MIN_VALUE;

		/**
		 * The issue date
		 */
		private Date mIssueDate;

		/**
		 * The expires date
		 */
		private Date mExpirationDate = null;

		/**
		 * The product id.
		 */
		private String mProductId;

		/**
		 * Other data.
		 */
		private Map<String, String> mMetadata = Maps.newHashMap();

		/**
		 * The version
		 */
		private String mVersion;

		/**
		 * The version
		 */
		private String mVersionIssued;		

		/**
		 * The person.
		 */
		private Person mPerson;

		/**
		 * The develop seat quantity
		 */
		private int mQuantity = 1;

		/**
		 * The type of license
		 */
		private LicenseType mType;

		/**
		 * The variant
		 */
		private LicenseVariant mVariant = LicenseVariant.Community;

		/**
		 * The maintenance date
		 */
		private Date mSupportEndDate = null;

		private UUID mId;

		/**
		 * The license floats
		 */
		private boolean mFloating;

		/**
		 * The license was from download.
		 */
		private boolean mDownload;

		/**
		 * Note
		 */
		private String mNote;

		/**
		 * Create a new builder.
		 *
		 * @param thePerson the person to whom the license is targeted.
		 */
		public Builder(final Person thePerson) {
			// A null person is accepted here and only rejected in build().
			mPerson = thePerson;
		}

		public Builder note(final String theNote) {
			mNote = theNote;
			return this;
		}

		public Builder download(final boolean theDownload) {
			mDownload = theDownload;
			return this;
		}

		public Builder floating(final boolean theFloating) {
			mFloating = theFloating;
			return this;
		}

		public Builder uuid(final UUID theId) {
			mId = theId;
			return this;
		}
		
		/**
		 * Specify the date of issuance.
		 *
		 * @param theDate the date of issuance
		 * @return this instance
		 */
		public Builder issued(final Date theDate) {
			mIssueDate = theDate;
			return this;
		}

		/**
		 * Specify the version of which the issuance must adhere to.
		 *
		 * @param theVersion the version of which the issuance must adhere to.
		 * @return this instance
		 */
		public Builder versionIssued(final String theVersion) {
			mVersionIssued = theVersion;
			return this;
		}		
		
		/**
		 * Specify the license variant
		 *
		 * @param theVariant the variant to use
		 * @return this instance
		 */
		public Builder variant(final LicenseVariant theVariant) {
			mVariant = theVariant;
			return this;
		}

		/**
		 * Specify the expiration minus the current time.  Note that the duration is specified
		 * from the perspective of when this license is created.  If you need some greater
		 * control over the start date, then you'll need to use #expiresOn
		 *
		 * @param theDuration the duration from the time of creation that the license should expire
		 * @param theUnit the unit about which the duration is specified
		 * @return this instance
		 *
		 * @see #expiresOn(java.util.Date)
		 */
		public Builder expiresIn(final long theDuration, TimeUnit theUnit) {
			// Long.MIN_VALUE is reserved for "no expiry", so it cannot be passed as a real
			// duration. Example: expiresIn(30, DAYS) gives now plus 2,592,000,000 ms. A negative
			// duration gives a date already in the past.
			if (theDuration == NO_DURATION) {
				mExpirationDate = null;
			}
			else {
				// The clock is read at this call, not at build(), so time spent before build()
				// counts against the duration.
				mExpirationDate = new Date(System.currentTimeMillis() + theUnit.toMillis(theDuration));
			}
			return this;
		}

		/**
		 * Specify the date at which the license expires.
		 *
		 * @param theDate the date at which license expires.
		 * @return this instance
		 *
		 * @see #expiresIn(long, java.util.concurrent.TimeUnit)
		 */
		public Builder expiresOn(final Date theDate) {
			mExpirationDate = theDate;
			return this;
		}

		/**
		 * Set the product id that this License is for.
		 *
		 * @param theProduct the id of the product
		 * @return this instance
		 */
		public Builder product(final String theProduct) {
			mProductId = theProduct;
			return this;
		}

		/**
		 * Set the product version that the license is valid for.
		 *
		 * @param theVersion the version
		 * @return this instance
		 */
		public Builder version(final String theVersion) {
			// The cleaned form is what gets checked and stored. An invalid expression throws
			// IllegalArgumentException and leaves the previous version in place.
			String aVersion = VersionValidator.cleanVersion(theVersion);
			Preconditions.checkArgument(VersionValidator.isValidVersionExpression(aVersion), "%s is not a valid version number.", aVersion);
			mVersion = aVersion;
			return this;
		}

		/**
		 * Set the metadata for the license.  This OVERWRITES previously set metadata.
		 *
		 * @param theMeta the metadata to add to the created License
		 * @return this instance
		 */
		public Builder metadata(final Map<String, String> theMeta) {
			// The map is kept by reference. Later addMetadata calls write into this same map, so
			// it must be mutable, and the caller sees those additions.
			mMetadata = theMeta;
			return this;
		}

		/**
		 * Add a single piece of metadata to the license.
		 *
		 * @param theKey the key of the metadata
		 * @param theValue the value of the metadata
		 * @return this instance
		 */
		public Builder addMetadata(final String theKey, final String theValue) {
			mMetadata.put(theKey, theValue);
			return this;
		}

		/**
		 * Set the number of seats of this product that this License allows.
		 *
		 * @param theQuantity the number of seats
		 * @return this instance
		 */
		public Builder quantity(final int theQuantity) {
			mQuantity = theQuantity;
			return this;
		}

		/**
		 * Set the type of the license
		 *
		 * @param theType the type
		 * @return this instance
		 */
		public Builder type(final LicenseType theType) {
			mType = theType;
			return this;
		}

		/**
		 * Set then amount of time from the creation of the license that the license is supported.  Note that the duration
		 * is specified from the perspective of when this license is created.
		 *
		 * @param theDuration the amount of time from the creation of the license that it is supported.
		 * @param theUnit the unit of the specified duration
		 * @return this instance
		 *
		 * @see #supportUntil(java.util.Date)
		 */
		public Builder supportFor(final long theDuration, TimeUnit theUnit) {
			// NO_MAINTENANCE has the same value as NO_DURATION, so either one clears the support
			// end date. Example: supportFor(1, DAYS) gives now plus 86,400,000 ms.
			if (theDuration == NO_MAINTENANCE) {
				mSupportEndDate = null;
			}
			else {
				mSupportEndDate = new Date(System.currentTimeMillis() + theUnit.toMillis(theDuration));
			}
			return this;
		}

		/**
		 * Set the maintenance end date of the license, or in general, the last date on which support or maintenance
		 * will be performed for the.
		 *
		 * @param theDate the end date of the support.
		 * @return this instance
		 * @see #supportFor(long, java.util.concurrent.TimeUnit)
		 */
		public Builder supportUntil(final Date theDate) {
			mSupportEndDate = theDate;
			return this;
		}

		/**
		 * Create the license.
		 *
		 * @throws IllegalArgumentException if required values are missing
		 * @return the created license
		 */
		public DefaultLicense build() {
			Preconditions.checkArgument(mPerson != null, "You must supply an email address for the licensee");
			Preconditions.checkArgument(mProductId != null, "You must supply a product to be licensed.");
			Preconditions.checkArgument(mVersion != null, "Version must be specified.");
			// Version issued defaults to the version only when the version has no wildcard. For
			// "1.2" it becomes "1.2"; for "1.*" it must be set explicitly or the next check fails.
			if(mVersionIssued == null && !mVersion.contains("*")) {
				mVersionIssued = mVersion;
			}
			Preconditions.checkArgument(mVersionIssued != null, "Version issued must be specified.");
			Preconditions.checkArgument(!mVersionIssued.contains("*"), "Version issued cannot contain wildcard numbers.");

			// The defaults are written back into the builder, so a second build() reuses the same
			// issue date and UUID rather than making new ones.
			if (mIssueDate == null) {
				mIssueDate = new Date();
			}

			if (mId == null) {
				mId = UUID.randomUUID();
			}

			return new DefaultLicense(mPerson, mId, mProductId, mVersion, mVersionIssued, mVariant, mType, mQuantity, mIssueDate, mExpirationDate, mSupportEndDate, mDownload, mFloating, mNote, mMetadata);
		}
	}
}
