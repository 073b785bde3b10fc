/*
 * Classifies code points against the Turtle grammar's name character classes, and converts strings
 * and IRIs to and from their escaped Turtle forms. The predicates build on one another:
 * prefix-start characters widen to name-start with '_', then to name characters with digits, '-'
 * and combining marks, and the local-name checks add ':' and '.'. String escaping delegates to
 * NTriplesUtil.
 */
package com.drasator.stark.io.turtle;

import com.drasator.stark.io.ntriples.NTriplesUtil;

import javax.annotation.Nonnull;

/**
 * Character classes and string escapes of Turtle.
 */
public final class TurtleUtil {

    /**
     * The private constructor keeps the class from being instantiated, and throwing also stops
     * creation through reflection.
     */
    private TurtleUtil() {
        throw new AssertionError();
    }

    public static boolean isWhitespace(final int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * PN_CHARS_BASE.
     */
    public static boolean isPrefixStartChar(final int c) {
        return NTriplesUtil.isLetter(c) || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
               || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
               || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD)
               || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * PN_CHARS_U.
     */
    public static boolean isNameStartChar(final int c) {
        return isPrefixStartChar(c) || c == '_';
    }

    /**
     * PN_CHARS.
     */
    public static boolean isNameChar(final int c) {
        return isNameStartChar(c) || NTriplesUtil.isNumber(c) || c == '-' || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    /**
     * Whether the code point can start the local part of a prefixed name (escapes and %XX aside).
     */
    public static boolean isLocalNameStartChar(final int c) {
        return isNameStartChar(c) || c == ':' || NTriplesUtil.isNumber(c);
    }

    /**
     * Whether the code point can be in the local part of a prefixed name (escapes and %XX aside); a '.'
     * cannot end it.
     */
    public static boolean isLocalNameChar(final int c) {
        return isNameChar(c) || c == ':' || c == '.';
    }

    /**
     * Whether the string is a local name that can be written after a prefix as it is (PN_LOCAL without
     * escapes): a '.' may not end it.
     */
    public static boolean isPN_LOCAL(@Nonnull final String theName) {
        // An empty local name is accepted, as in a bare "ex:".
        if (theName.isEmpty()) {
            return true;
        }
        // Works on code points rather than chars, so a character above 0xFFFF is tested as one
        // value.
        final int[] aCodePoints = theName.codePoints().toArray();
        // The first code point uses the wider start set, where digits and ':' are allowed, and the
        // last may not be '.', so "a.b" passes while "a." fails.
        if (!isLocalNameStartChar(aCodePoints[0]) || aCodePoints[aCodePoints.length - 1] == '.') {
            return false;
        }
        for (int i = 1; i < aCodePoints.length; i++) {
            if (!isLocalNameChar(aCodePoints[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The characters that can be escaped with a backslash in the local part of a prefixed name.
     */
    public static boolean isLocalEscapedChar(final int c) {
        // indexOf takes the code point as an int, so any value outside these twenty characters
        // returns -1.
        return "_~.-!$&'()*+,;=/?#@%".indexOf(c) > -1;
    }

    /**
     * Decodes the escapes of a Turtle string, see {@link NTriplesUtil#unescapeString(String)}.
     */
    @Nonnull
    public static String decodeString(@Nonnull final String theString) {
        return NTriplesUtil.unescapeString(theString);
    }

    /**
     * Escapes a string for a short (quoted) Turtle literal.
     */
    @Nonnull
    public static String encodeString(@Nonnull final String theString) {
        return NTriplesUtil.escapeString(theString);
    }

    /**
     * Escapes an IRI for writing between angle brackets: {@code >}, {@code \\}, spaces and control
     * characters as {@code \\uXXXX}.
     */
    @Nonnull
    public static String encodeURIString(@Nonnull final String theIRI) {
        final StringBuilder aBuilder = new StringBuilder(theIRI.length());
        // Walks UTF-16 units, so both halves of a surrogate pair are above 0x20 and unlisted, and
        // they are copied unchanged.
        for (int i = 0; i < theIRI.length(); i++) {
            final char c = theIRI.charAt(i);
            if (c <= 0x20 || c == '<' || c == '>' || c == '"' || c == '{' || c == '}' || c == '|' || c == '^' || c == '`' || c == '\\') {
                aBuilder.append(String.format("\\u%04X", (int) c));
            }
            else {
                aBuilder.append(c);
            }
        }
        return aBuilder.toString();
    }
}
