/*
 * Small static string helpers: random alphanumeric strings, indenting of every line, Base64 and
 * URL encoding, and removal of a last character, surrounding quotes or trailing slashes. The
 * methods share only the random source and keep no other state.
 */
package com.selrobex.common.base;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

/**
 * String helpers beyond those of Guava's {@code Strings}.
 */
public final class Strings2 {

    /**
     * 62 characters; getRandomString picks each one with equal chance.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A single SecureRandom serves every call of getRandomString.
     */
    private static final Random RANDOM = new SecureRandom();

    private Strings2() {
        throw new AssertionError();
    }

    /**
     * Returns a random string of letters and digits of the given length.
     */
    public static String getRandomString(final int theLength) {
        final StringBuilder aBuilder = new StringBuilder(theLength);
        // A length of 0 gives an empty string; a negative length makes the StringBuilder
        // constructor throw before the loop runs.
        for (int i = 0; i < theLength; i++) {
            aBuilder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return aBuilder.toString();
    }

    /**
     * Puts the indent in front of every line of the text.
     */
    public static String indentMultiline(final String theText, final String theIndent) {
        // Only a newline character starts a new line, and text ending in a newline gets the indent
        // after it too, e.g. "a\nb" with indent "> " gives "> a\n> b".
        return theIndent + theText.replace("\n", "\n" + theIndent);
    }

    /**
     * Encodes the text for a URL query or path segment, in UTF-8, with spaces as {@code %20}.
     */
    /**
     * The Base64 encoding of the given bytes.
     */
    public static String base64Encode(final byte[] theBytes) {
        return Base64.getEncoder().encodeToString(theBytes);
    }

    public static String urlEncode(final String theText) {
        // URLEncoder writes a space as + and a literal plus as %2B, so replacing every + changes
        // only the spaces, e.g. "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(theText, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns the text without its last character (an empty text stays empty).
     */
    public static String withoutLastCharacter(final String theText) {
        return theText.isEmpty() ? theText : theText.substring(0, theText.length() - 1);
    }

    /**
     * Returns the text without the double or single quotes around it, if it has them.
     */
    public static String withoutQuotes(final String theText) {
        if (theText != null && theText.length() >= 2) {
            final char aFirst = theText.charAt(0);
            // Both ends must carry the same kind of quote: 'x' gives x, a text opening with a
            // double quote and closing with a single one is returned unchanged, and a text of just
            // two matching quotes gives the empty string.
            if ((aFirst == '"' || aFirst == '\'') && theText.charAt(theText.length() - 1) == aFirst) {
                return theText.substring(1, theText.length() - 1);
            }
        }
        return theText;
    }

    /**
     * Returns the text without its trailing slashes.
     */
    public static String withoutTrailingSlash(final String theText) {
        String aText = theText;
        // Removes every trailing slash, not just one, e.g. "a//" gives "a" and "/" gives the empty
        // string.
        while (aText.endsWith("/")) {
            aText = aText.substring(0, aText.length() - 1);
        }
        return aText;
    }
}
