/*
 * Parses a version string into integer parts for numeric comparison, and keeps the trimmed text
 * for display. equals and hashCode follow compareTo, so 1.2 and 1.2.0 are equal.
 */
package com.selrobex.common.version;

import java.util.Arrays;

/**
 * A version number such as {@code 11.0.2}, compared part by part as numbers; a missing part counts as 0 and a
 * qualifier after a dash ({@code 11.0.2-beta}) is ignored in comparisons.
 */
public final class Version implements Comparable<Version> {

    private final String mVersion;

    private final int[] mParts;

    public Version(final String theVersion) {
        mVersion = theVersion.trim();
        // Anything after the first -, + or space is dropped: 11.0.2-beta keeps 11.0.2.
        final String aNumbers = mVersion.split("[-+ ]", 2)[0];
        final String[] aParts = aNumbers.split("\\.");
        mParts = new int[aParts.length];
        for (int i = 0; i < aParts.length; i++) {
            try {
                // A part is cut at its first non-digit, so 2rc1 reads as 2. A part with no leading
                // digit, or an empty one as in 1..2, becomes empty and fails.
                mParts[i] = Integer.parseInt(aParts[i].replaceAll("\\D.*$", ""));
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + theVersion);
            }
        }
    }

    @Override
    public int compareTo(final Version theOther) {
        for (int i = 0; i < Math.max(mParts.length, theOther.mParts.length); i++) {
            // Missing parts read as 0: 1.2 against 1.2.1 compares 0 with 1 at the third part.
            final int aCmp = Integer.compare(i < mParts.length ? mParts[i] : 0, i < theOther.mParts.length ? theOther.mParts[i] : 0);
            if (aCmp != 0) {
                return aCmp;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof Version && compareTo((Version) theObj) == 0);
    }

    @Override
    public int hashCode() {
        int aLength = mParts.length;
        while (aLength > 0 && mParts[aLength - 1] == 0) {
            aLength--;
        }
        return Arrays.hashCode(Arrays.copyOf(mParts, aLength));
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
