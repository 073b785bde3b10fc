/*
 * Turns a license's expiration date into a short phrase for the time left.
 */
package com.clarkparsia.license;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Helpers to describe {@link License licenses}.
 */
public final class Licenses {

	private Licenses() {
		throw new AssertionError();
	}

	/**
	 * Describe how long the license is still valid, e.g. "12 days", "5 hours" or "expired".
	 *
	 * @param theLicense the license
	 * @return the time left, in the largest whole unit
	 */
	public static String getDurationInfo(final License theLicense) {
		final Date aExpiration = theLicense.getExpirationDate();
		if (aExpiration == null) {
			return "an unlimited time";
		}

		// Measured against the current clock; zero or less reads as expired.
		final long aMillis = aExpiration.getTime() - System.currentTimeMillis();
		if (aMillis <= 0) {
			return "expired";
		}

		// The largest unit with a whole count wins: 36 hours left gives "1 day", and 90 minutes
		// gives "1 hour".
		final long aDays = TimeUnit.MILLISECONDS.toDays(aMillis);
		if (aDays > 0) {
			return plural(aDays, "day");
		}

		final long aHours = TimeUnit.MILLISECONDS.toHours(aMillis);
		if (aHours > 0) {
			return plural(aHours, "hour");
		}

		// Under a minute still reads as "1 minute", never "0 minutes".
		return plural(Math.max(1, TimeUnit.MILLISECONDS.toMinutes(aMillis)), "minute");
	}

	private static String plural(final long theCount, final String theUnit) {
		// Adds "s" unless the count is exactly 1, giving "1 day" and "2 days".
		return theCount + " " + theUnit + (theCount == 1 ? "" : "s");
	}
}
