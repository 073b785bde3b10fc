/*
 * Validates language tags against one case-insensitive regular expression and rewrites valid ones
 * into the conventional case of each subtag. verifyLanguage and both normalize methods go through
 * isRecognizedLanguage and throw InvalidLiteral for a tag that does not match. normalizeLanguage
 * then builds a literal from the value and the normalized tag; the value itself is never checked.
 */
package com.drasator.stark.io.language;

import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Language tags after <a href="https://tools.ietf.org/html/bcp47">BCP 47</a>; normalization gives the
 * conventional case of each subtag: language lower case, script title case, region upper case
 * ({@code en-us} becomes {@code en-US}).
 */
public class BCP47LanguageHandler implements LanguageHandler {

    /**
     * The first alternative covers language, script, region, variants, extensions and private use
     * in that order; the later alternatives admit a whole private-use tag and a few fixed tags.
     * matches() needs the whole string to fit, so "en-" or "en us" fail.
     */
    private static final Pattern TAG = Pattern.compile("(?i)([a-z]{2,3}(-[a-z]{3}){0,3}|[a-z]{4,8})(-[a-z]{4})?(-([a-z]{2}|[0-9]{3}))?"
                                                       + "(-([a-z0-9]{5,8}|[0-9][a-z0-9]{3}))*(-[0-9a-wy-z](-[a-z0-9]{2,8})+)*(-x(-[a-z0-9]{1,8})+)?"
                                                       + "|x(-[a-z0-9]{1,8})+|i-[a-z]{2,8}|en-GB-oed|sgn-[a-z]{2}-[a-z]{2,3}");

    @Override
    public boolean isRecognizedLanguage(@Nonnull final String theLang) {
        return TAG.matcher(theLang).matches();
    }

    @Override
    public boolean verifyLanguage(@Nonnull final String theValue, @Nonnull final String theLang) throws InvalidLiteral {
        if (!isRecognizedLanguage(theLang)) {
            // The value argument plays no part; only the tag decides.
            throw new InvalidLiteral("'" + theLang + "' is not a valid BCP47 language tag");
        }
        return true;
    }

    @Nonnull
    @Override
    public Literal normalizeLanguage(@Nonnull final String theValue, @Nonnull final String theLang) throws InvalidLiteral {
        return Values.literal(theValue, normalizeLanguageTag(theLang));
    }

    @Nonnull
    @Override
    public String normalizeLanguageTag(@Nonnull final String theLang) throws InvalidLiteral {
        // Validates first, so the split below only sees well-formed tags and never empty subtags.
        verifyLanguage("", theLang);
        final String[] aSubtags = theLang.split("-");
        final StringBuilder aBuilder = new StringBuilder(aSubtags[0].toLowerCase(Locale.ROOT));
        // A tag that starts with x is private use throughout, so none of its subtags is recased as
        // a region or script.
        boolean isPrivateUse = aSubtags[0].equalsIgnoreCase("x");
        for (int i = 1; i < aSubtags.length; i++) {
            final String aSubtag = aSubtags[i];
            aBuilder.append('-');
            // A single-character subtag is an extension or private-use singleton; reaching x
            // switches every later subtag to plain lower case.
            if (aSubtag.length() == 1) {
                isPrivateUse |= aSubtag.equalsIgnoreCase("x");
                aBuilder.append(aSubtag.toLowerCase(Locale.ROOT));
            }
            else if (!isPrivateUse && aSubtag.length() == 2) {
                // Two characters outside private use are a region and go to upper case: en-us
                // gives en-US.
                aBuilder.append(aSubtag.toUpperCase(Locale.ROOT));
            }
            else if (!isPrivateUse && aSubtag.length() == 4 && Character.isLetter(aSubtag.charAt(0))) {
                // Four characters starting with a letter are a script and get title case:
                // zh-hant-tw gives zh-Hant-TW. A four-character variant starts with a digit and
                // falls through.
                aBuilder.append(Character.toUpperCase(aSubtag.charAt(0))).append(aSubtag.substring(1).toLowerCase(Locale.ROOT));
            }
            else {
                // Languages, three-digit regions, longer variants and everything after x are
                // lower-cased: EN-US-x-Foo gives en-US-x-foo.
                aBuilder.append(aSubtag.toLowerCase(Locale.ROOT));
            }
        }
        return aBuilder.toString();
    }

    @Nonnull
    @Override
    public String key() {
        return "BCP47";
    }
}
