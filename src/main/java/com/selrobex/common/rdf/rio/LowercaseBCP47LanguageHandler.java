/*
 * Language handler that passes recognition and verification of language tags to a shared BCP47
 * handler but normalizes a tag only by lowercasing it. A literal built by normalizeLanguage keeps
 * its value unchanged and carries the lowercased tag. The private constructor means INSTANCE is
 * the only instance.
 */
package com.selrobex.common.rdf.rio;

import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidLiteral;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.io.language.BCP47LanguageHandler;

import javax.annotation.Nonnull;

public final class LowercaseBCP47LanguageHandler implements LanguageHandler {

    public static final LanguageHandler INSTANCE = new LowercaseBCP47LanguageHandler();

    /**
     * Shared BCP47 handler that receives every recognition and verification call from this class.
     */
    public static final BCP47LanguageHandler BCP47 = new BCP47LanguageHandler();

    private LowercaseBCP47LanguageHandler() {
    }

    @Override
    public boolean isRecognizedLanguage(@Nonnull final String theLang) {
        return BCP47.isRecognizedLanguage(theLang);
    }

    @Override
    public boolean verifyLanguage(@Nonnull final String theValue, @Nonnull final String theLang) throws InvalidLiteral {
        return BCP47.verifyLanguage(theValue, theLang);
    }

    @Override
    public @Nonnull Literal normalizeLanguage(@Nonnull final String theValue, @Nonnull final String theLang) throws InvalidLiteral {
        return Values.literal(theValue, normalizeLanguageTag(theLang));
    }

    @Override
    public @Nonnull String normalizeLanguageTag(@Nonnull final String theLang) throws InvalidLiteral {
        // Lowercasing uses the default locale and applies no other BCP47 canonicalization, so
        // "en-US" becomes "en-us".
        return theLang.toLowerCase();
    }

    @Override
    public @Nonnull String key() {
        return "LowercaseBCP47";
    }
}
