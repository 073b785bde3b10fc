/*
 * Parses media types with the shaded Guava MediaType and tests compatibility in three forms: on
 * parsed types, on strings and as a reusable predicate.
 */
package com.selrobex.common.net;

import java.util.function.Predicate;

import shadow.com.google.common.google.common.net.MediaType;

/**
 * Media (MIME) types and their compatibility: two types are compatible if their types and subtypes are equal or one of
 * them is a wildcard ({@code *}); parameters such as the charset are not compared.
 */
public final class MediaTypes {

    /**
     * It has no parameters, so under MediaType equality it equals only a JSON type without a
     * charset.
     */
    public static final MediaType JSON = MediaType.create("application", "json");

    private MediaTypes() {
        throw new AssertionError();
    }

    /**
     * Parses a media type such as {@code text/turtle;charset=utf-8}.
     *
     * @throws IllegalArgumentException if it is not one
     */
    public static MediaType parseMime(final String theMime) {
        // Surrounding whitespace is trimmed, so " application/json " parses.
        return MediaType.parse(theMime.trim());
    }

    public static boolean isCompatibleWith(final MediaType theFirst, final MediaType theSecond) {
        return part(theFirst.type(), theSecond.type()) && part(theFirst.subtype(), theSecond.subtype());
    }

    private static boolean part(final String theFirst, final String theSecond) {
        return theFirst.equals("*") || theSecond.equals("*") || theFirst.equalsIgnoreCase(theSecond);
    }

    /**
     * Returns whether the two media types are compatible; text that is not a media type is compatible with nothing.
     */
    public static boolean isCompatibleWith(final String theFirst, final String theSecond) {
        try {
            return isCompatibleWith(parseMime(theFirst), parseMime(theSecond));
        }
        catch (IllegalArgumentException e) {
            // If either string fails to parse, the answer is false.
            return false;
        }
    }

    /**
     * Returns a test of compatibility with the given media type.
     */
    public static Predicate<MediaType> isCompatibleWith(final String theMime) {
        try {
            final MediaType aType = parseMime(theMime);
            // The type is parsed once, so the predicate does not parse again on each test.
            return theOther -> isCompatibleWith(aType, theOther);
        }
        catch (IllegalArgumentException e) {
            // An unparsable type yields a predicate that rejects everything.
            return theOther -> false;
        }
    }
}
