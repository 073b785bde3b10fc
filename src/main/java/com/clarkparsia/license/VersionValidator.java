package com.clarkparsia.license;

import java.util.Arrays;
import java.util.regex.Pattern;

import shadow.com.google.common.google.common.base.Splitter;

import static shadow.com.google.common.google.common.base.Preconditions.checkArgument;

/**
 * <p>A class for checking whether or not a version string is valid against a version expression. A VersionValidator
 * can be created from a version expression or through the builder returned by {@link #build()}.</p>
 *
 */
public final class VersionValidator {

	/** a "don't care" value */
	private static final int ANY = -1;

	/** a placeholder value */
	private static final int NONE = -2;

	/** the literal string used to represent the any char in a version specifier */
	private static final String ANY_CHAR = "*";

	/**
	 * the regex for version numbers returned from version providers; this allows for up to four numeric identifiers,
	 * an optional pre-release part and optional build metadata.
	 */
	private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile("^(\\d+)(\\.\\d+){0,3}(-([\\-A-Za-z0-9]+))?(\\+([\\-A-Za-z0-9\\.]+))?$");

	/** the regex for the version expression string in a license to match against version numbers */
	private static final Pattern VERSION_EXPR_PATTERN = Pattern.compile("^(?:(\\d+)\\.){0,3}(\\*|\\d+)$");

	/** the valid version expression */
	private final int[] mVersionExpression;

	/**
	 * Private constructor used to construct a VersionValidator through the builder objects.  Associates a valid version
	 * string expression with this VersionValidator for it to know how to check against other version strings, e.g. from
	 * a product version provider.
	 *
	 * @param theVersionExpression an array of integers to be interpreted as a version expression
	 */
	private VersionValidator(int[] theVersionExpression) {
		// The expression always has four slots, one per identifier. isValid indexes it by position
		// and relies on this length.
		checkArgument(theVersionExpression.length == 4, "Version number pattern should be four identifiers long");

		mVersionExpression = theVersionExpression;
	}

	public static boolean isValidVersionNumber(String theVersion) {
		return VERSION_NUMBER_PATTERN.matcher(theVersion).find();
	}

	/**
	 * Check a given string to see if it's a valid version expression.  Note that the string is cleaned first.
	 * @param theExpression the string
	 * @return <code>true</code> if it's valid, <code>false</code> otherwise
	 */
	public static boolean isValidVersionExpression(final String theExpression) {
		final String aVersion = cleanVersion(theExpression);
		return VERSION_EXPR_PATTERN.matcher(aVersion).find();
	}

	/**
	 * Processes a version string and strips it down to just the major.minor.micro.point values, namely ignoring
	 * pre-release and build metadata.
	 *
	 * @param theExpression the expression to clean
	 * @return the version portion of the expression or the entire string if a non-matching string is passed in
	 */
	public static String cleanVersion(final String theExpression) {
		// Everything from the first '+' and then from the first '-' is dropped, e.g.
		// "1.2.3-rc1+b.5" becomes "1.2.3". A null argument throws NullPointerException.
		String aVersion = theExpression;

		if (aVersion.contains("+")) {
			aVersion = aVersion.substring(0, aVersion.indexOf("+"));
		}

		if (aVersion.contains("-")) {
			aVersion = aVersion.substring(0, aVersion.indexOf("-"));
		}
		return aVersion;
	}

	/**
	 * Return true if the version string specified meets the version range for this product.
	 *
	 * @param theVersion the version string to check
	 * @return true if the version is allowed under this range, false otherwise.
	 */
	public boolean isValid(final String theVersion) {
		// This check also caps the version at four numeric identifiers, which keeps aIndex inside
		// the four-slot expression array below.
		if (!isValidVersionNumber(theVersion)) {
			return false;
		}

		final String aVersion = cleanVersion(theVersion);

		int aIndex = 0;
		// The expression acts as an upper bound, compared identifier by identifier, and the first
		// differing slot decides. For expression 2.3 (stored as 2, 3, NONE, NONE), "2.2.9" and
		// "2.3" pass and "2.4" fails. "2.3.1" also fails, because NONE is below every parsed
		// number.
		for (String aNum : Splitter.on(".").trimResults().omitEmptyStrings().split(aVersion)) {
			// Identifiers too large for an int throw NumberFormatException here, which makes the
			// version invalid.
			try {
				final int aInt = Integer.parseInt(aNum);

				// in this case we found an "any" other identifiers ignored. e.g., *, 7.5.*, d.d.*.d (ignore)
				if (mVersionExpression[aIndex] == ANY) {
					return true;
				}

				// given version string is valid
				// 1) if it's the same number or 2) if it's contained in the version specification it's okay.
				// a) if equal those first identifiers are correct
				// b) if in the range for the specification then we determined valid range would be satisfied anyway

				if (mVersionExpression[aIndex] < aInt) {
					return false;
				}
				else if (mVersionExpression[aIndex] > aInt) {
					return true;
				}

			}
			catch (NumberFormatException ex) {
				// if they are not in the form of major.minor.patch.point.extra
				return false;
			}
			aIndex++;
		}

		// A version shorter than the expression passes once all its identifiers are equal, e.g.
		// "2" against 2.3.
		return true;
	}

	/**
	 * Return a new instance of a VersionValidator based on the given expression.
	 *
	 * @param theExpression the expression to use to generate a VersionValidator
	 * @return a new VersionValidator based on the given expression
	 */
	public static VersionValidator forExpression(final String theExpression) throws Exception {
		// A null expression yields a validator that accepts every well-formed version.
		if (theExpression == null) {
			return build().any();
		}

		if (!isValidVersionExpression(theExpression)) {
			throw new Exception("Invalid Version Pattern");
		}

		// Slots without an identifier stay NONE, so extra identifiers in a checked version are
		// rejected. The builder's default is ANY instead. An expression such as "2.*" fills slots
		// 1 to 3 with ANY.
		final int[] aExpr = new int[4];
		Arrays.fill(aExpr, NONE);

		int aIndex = 0;
		for (String aNum : Splitter.on(".").trimResults().omitEmptyStrings().split(theExpression)) {
			// Digits beyond int range throw NumberFormatException, which is rethrown as a checked
			// Exception.
			try {
				// The expression pattern allows "*" only as the last identifier, so after the fill
				// there is nothing left to parse.
				if (!aNum.equals(ANY_CHAR)) {
					final int aInt = Integer.parseInt(aNum);

					checkArgument(aInt >= 0, "Cannot have negative version numbers.");

					aExpr[aIndex] = aInt;
					aIndex++;
				}
				else {
					for (int i = aIndex; i < aExpr.length; i++) {
						aExpr[i] = ANY;
					}
					break;
				}
			}
			catch (NumberFormatException ex) {
				// if they are not in the form of major.minor.patch.point.extra
				throw new Exception(ex);
			}
		}

		return new VersionValidator(aExpr);
	}

	/**
	 * Return a new builder for VersionValidators.
	 *
	 * @return a new builder for VersionValidators.
	 */
	public static MajorValidator build() {
		return new MajorValidatorImpl();
	}

	/**
	 * A builder interface to construct valid version ranges for products.  The constructed VersionValidator instances
	 * simply compare a given version string to the validator instance and provide a suitable determination whether or
	 * not the product is invalid.
	 */
	public interface MajorValidator {
		/**
		 * Any version of the product will be allowed.
		 *
		 * @return the VersionValidator instance with valid range
		 */
		VersionValidator any();

		MinorValidator major(int theVersion);
	}

	public interface MinorValidator {
		/**
		 * @return the VersionValidator instance with valid range
		 */
		VersionValidator anyMinor();

		MicroValidator minor(int theVersion);
	}

	public interface MicroValidator {
		/**
		 * @return the VersionValidator instance with valid range
		 */
		VersionValidator anyMicro();

		/**
		 * Specify the valid micro version
		 *
		 * @param theVersion the valid micro version
		 * @return the PointValidator as this type of validator has an optional 4th version number.
		 */
		PointValidator micro(int theVersion);
	}

	public interface PointValidator {
		/**
		 * @return the VersionValidator instance with valid range
		 */
		VersionValidator anyPoint();

		/**
		 * Specify the valid "point" or 4th version number.
		 *
		 * @param theVersion the valid point version
		 * @return the VersionValidator instance with valid range
		 */
		VersionValidator point(int theVersion);
	}

	/**
	 * The implementation of the builder interface for VersionValidators
	 */
	private static class MajorValidatorImpl implements MajorValidator {
		/**
		 * One array is shared by every stage of a builder chain and handed to the validator
		 * without copying. Each stage writes only its own slot, and unset slots keep ANY. E.g.
		 * build().major(2).minor(3).anyMicro() gives 2, 3, ANY, ANY.
		 */
		private final int[] aExpr = new int[4];
		private MajorValidatorImpl() {
			Arrays.fill(aExpr, ANY);
		}

		@Override
		public VersionValidator any() {
			return new VersionValidator(aExpr);
		}

		@Override
		public MinorValidator major(final int theVersion) {
			checkArgument(theVersion >= 0, "Cannot have negative version numbers.");
			aExpr[0] = theVersion;

			// Later stages write into this same array, including one already held by a validator
			// built from an earlier stage.
			return new MinorValidatorImpl(aExpr);
		}
	}

	private static class MinorValidatorImpl implements MinorValidator {
		private final int[] mExpr;

		private MinorValidatorImpl(final int[] theExpr) {
			mExpr = theExpr;
		}

		@Override
		public VersionValidator anyMinor() {
			return new VersionValidator(mExpr);
		}

		@Override
		public MicroValidator minor(final int theVersion) {
			checkArgument(theVersion >= 0, "Cannot have negative version numbers.");

			mExpr[1] = theVersion;

			return new MicroValidatorImpl(mExpr);
		}
	}

	private static class MicroValidatorImpl implements MicroValidator {
		private final int[] mExpr;

		private MicroValidatorImpl(final int[] theExpr) {
			mExpr = theExpr;
		}

		@Override
		public VersionValidator anyMicro() {
			return new VersionValidator(mExpr);
		}

		@Override
		public PointValidator micro(final int theVersion) {
			checkArgument(theVersion >= 0, "Cannot have negative version numbers.");

			mExpr[2] = theVersion;

			return new PointValidatorImpl(mExpr);
		}
	}

	private static class PointValidatorImpl implements PointValidator {
		private final int[] mExpr;

		private PointValidatorImpl(final int[] theExpr) {
			mExpr = theExpr;
		}

		@Override
		public VersionValidator anyPoint() {
			return new VersionValidator(mExpr);
		}

		@Override
		public VersionValidator point(final int theVersion) {
			checkArgument(theVersion >= 0, "Cannot have negative version numbers.");

			mExpr[3] = theVersion;

			return new VersionValidator(mExpr);
		}
	}
}
