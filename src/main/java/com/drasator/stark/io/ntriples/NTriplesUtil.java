/*
 * Classifies code points for N-Triples blank node labels and converts literal text between its
 * escaped and raw forms. The label predicates build on each other: label characters extend the
 * starting characters, which combine ASCII letters, digits, '_', ':' and the extended letter
 * ranges. unescapeString jumps from backslash to backslash, copying the plain runs between them,
 * while escapeString walks every char and replaces the ones a literal cannot hold raw.
 */
package com.drasator.stark.io.ntriples;

import javax.annotation.Nonnull;

/**
 * Character classes and string escapes of N-Triples.
 */
public final class NTriplesUtil {

    /**
     * Throwing keeps the utility class from being instantiated, even through reflection.
     */
    private NTriplesUtil() {
        throw new AssertionError();
    }

    public static boolean isLetter(final int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isNumber(final int c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isLetterOrNumber(final int c) {
        return isLetter(c) || isNumber(c);
    }

    /**
     * Whether the code point can start a blank node label: PN_CHARS_U or a digit.
     */
    public static boolean isStartingBnodeLabelChar(final int c) {
        return isLetterOrNumber(c) || c == '_' || c == ':' || isExtendedLetter(c);
    }

    /**
     * Whether the code point can be in a blank node label: PN_CHARS, or '.' (which cannot end it).
     */
    public static boolean isBnodeLabelChar(final int c) {
        // Each call sees one code point, so it cannot tell that a '.' ends a label; a caller must
        // check the last character itself.
        return isStartingBnodeLabelChar(c) || c == '-' || c == '.' || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    /**
     * Takes an int so supplementary code points up to 0xEFFFF match; a caller passing single
     * UTF-16 chars would only see the surrogate halves, which fall outside every range here.
     */
    private static boolean isExtendedLetter(final int c) {
        return (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
               || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF)
               || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * Decodes the escapes of a string: {@code \t \b \n \r \f \" \' \\ \\uXXXX \\UXXXXXXXX}.
     *
     * @throws IllegalArgumentException for an unknown or unterminated escape
     */
    @Nonnull
    public static String unescapeString(@Nonnull final String theString) {
        // With no backslash the same string instance is returned and nothing is allocated.
        int aBackslash = theString.indexOf('\\');
        if (aBackslash == -1) {
            return theString;
        }
        final int aLength = theString.length();
        final StringBuilder aBuilder = new StringBuilder(aLength);
        int aStart = 0;
        while (aBackslash != -1) {
            // Copies the plain run between the previous escape and this backslash.
            aBuilder.append(theString, aStart, aBackslash);
            // A backslash as the last character has no escape letter, e.g. "a\" has length 2 and
            // its backslash at 1, so 2 >= 2 throws.
            if (aBackslash + 1 >= aLength) {
                throw new IllegalArgumentException("Unescaped backslash in: " + theString);
            }
            final char c = theString.charAt(aBackslash + 1);
            switch (c) {
                case 't': aBuilder.append('\t'); aStart = aBackslash + 2; break;
                case 'b': aBuilder.append('\b'); aStart = aBackslash + 2; break;
                case 'n': aBuilder.append('\n'); aStart = aBackslash + 2; break;
                case 'r': aBuilder.append('\r'); aStart = aBackslash + 2; break;
                case 'f': aBuilder.append('\f'); aStart = aBackslash + 2; break;
                case '"': aBuilder.append('"'); aStart = aBackslash + 2; break;
                case '\'': aBuilder.append('\''); aStart = aBackslash + 2; break;
                case '\\': aBuilder.append('\\'); aStart = aBackslash + 2; break;
                case 'u':
                case 'U': {
                    final int aDigits = c == 'u' ? 4 : 8;
                    if (aBackslash + 2 + aDigits > aLength) {
                        throw new IllegalArgumentException("Incomplete Unicode escape sequence in: " + theString);
                    }
                    final String aHex = theString.substring(aBackslash + 2, aBackslash + 2 + aDigits);
                    try {
                        // Non-hex digits and values past int range make parseInt throw, and code
                        // points above 0x10FFFF make appendCodePoint throw; both are
                        // IllegalArgumentExceptions and are rethrown with the escape shown.
                        aBuilder.appendCodePoint(Integer.parseInt(aHex, 16));
                    }
                    catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("Illegal Unicode escape sequence '\\" + c + aHex + "' in: " + theString);
                    }
                    aStart = aBackslash + 2 + aDigits;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unescaped backslash in: " + theString);
            }
            // Searching from aStart, after the whole escape, keeps the second backslash of an
            // escaped backslash from being read as a new escape.
            aBackslash = theString.indexOf('\\', aStart);
        }
        // Copies the text after the last escape.
        aBuilder.append(theString, aStart, aLength);
        return aBuilder.toString();
    }

    /**
     * Escapes a string for an N-Triples literal: backslash, quote, tab, line breaks, and the control
     * characters as {@code \\uXXXX}.
     */
    @Nonnull
    public static String escapeString(@Nonnull final String theString) {
        // The eight spare chars absorb a few escapes before the builder has to grow.
        final StringBuilder aBuilder = new StringBuilder(theString.length() + 8);
        // Works per char, so a surrogate pair passes through as its two halves, both above 0x20.
        for (int i = 0; i < theString.length(); i++) {
            final char c = theString.charAt(i);
            switch (c) {
                case '\\': aBuilder.append("\\\\"); break;
                case '"': aBuilder.append("\\\""); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                case '\t': aBuilder.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7F) {
                        aBuilder.append(String.format("\\u%04X", (int) c));
                    }
                    else {
                        aBuilder.append(c);
                    }
            }
        }
        return aBuilder.toString();
    }
}
