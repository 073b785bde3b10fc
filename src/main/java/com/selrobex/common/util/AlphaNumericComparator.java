/*
 * Walks both texts side by side: where both hold a digit it reads the whole digit run in each and
 * compares them as numbers, elsewhere it compares one character at a time, optionally ignoring
 * case.
 */
package com.selrobex.common.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares the texts of objects so that runs of digits compare as numbers: {@code file2} before {@code file10}.
 */
public final class AlphaNumericComparator implements Comparator<Object> {

    /**
     * Both instances hold only a flag, so they are shared.
     */
    private static final AlphaNumericComparator CASE_SENSITIVE = new AlphaNumericComparator(false);

    private static final AlphaNumericComparator CASE_INSENSITIVE = new AlphaNumericComparator(true);

    private final boolean mIgnoreCase;

    private AlphaNumericComparator(final boolean theIgnoreCase) {
        mIgnoreCase = theIgnoreCase;
    }

    public static AlphaNumericComparator caseSensitive() {
        return CASE_SENSITIVE;
    }

    public static AlphaNumericComparator caseInsensitive() {
        return CASE_INSENSITIVE;
    }

    @Override
    public int compare(final Object theFirst, final Object theSecond) {
        // String.valueOf turns null into "null", so null arguments are compared as that text.
        final String a = String.valueOf(theFirst);
        final String b = String.valueOf(theSecond);
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            final char ca = a.charAt(i);
            final char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int ei = i, ej = j;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) {
                    ei++;
                }
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) {
                    ej++;
                }
                // BigInteger handles runs of any length; leading zeros do not count, so "a007" and
                // "a7" compare equal.
                final int aCmp = new BigInteger(a.substring(i, ei)).compareTo(new BigInteger(b.substring(j, ej)));
                if (aCmp != 0) {
                    return aCmp;
                }
                i = ei;
                j = ej;
            }
            else {
                final int aCmp = mIgnoreCase
                                 ? Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb))
                                 : Character.compare(ca, cb);
                if (aCmp != 0) {
                    return aCmp;
                }
                i++;
                j++;
            }
        }
        // When one text runs out, the one with less left sorts first, e.g. "file" before "file2";
        // equal remainders give 0.
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
