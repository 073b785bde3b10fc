/*
 * Checks language tags with a single regular expression and lower-cases whole tags on
 * normalization. verifyLanguage and both normalize methods go through isRecognizedLanguage and
 * throw InvalidLiteral for a non-matching tag; the value argument only becomes the literal's
 * label.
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
 * Language tags after <a href="https://tools.ietf.org/html/rfc3066">RFC 3066</a>: a primary subtag of 1
 * to 8 letters and subtags of 1 to 8 letters or digits; normalization lower-cases the tag.
 */
public class RFC3066LanguageHandler implements LanguageHandler {

    /**
     * The whole tag must match: en-US and i-klingon pass, while an empty tag, a trailing '-', a
     * digit at the start such as 1en, or a nine-character subtag such as language1 fail.
     */
    private static final Pattern TAG = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    @Override
    public boolean isRecognizedLanguage(@Nonnull final String theLang) {
        return TAG.matcher(theLang).matches();
    }

    @Override
    public boolean verifyLanguage(@Nonnull final String theValue, @Nonnull final String theLang) throws InvalidLiteral {
        if (!isRecognizedLanguage(theLang)) {
            // The value argument plays no part in the check.
            throw new InvalidLiteral("'" + theLang + "' is not a valid RFC3066 language tag");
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
        verifyLanguage("", theLang);
        // Locale.ROOT keeps the result independent of the JVM's default locale, so a tag
        // lower-cases the same way everywhere.
        return theLang.toLowerCase(Locale.ROOT);
    }

    @Nonnull
    @Override
    public String key() {
        return "RFC3066";
    }
}
