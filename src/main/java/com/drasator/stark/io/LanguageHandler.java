/*
 * Interface for checking and normalizing the language tags of literals; ParserContext takes an
 * implementation from its options and calls verifyLanguage, then normalizeLanguageTag.
 */
package com.drasator.stark.io;

import com.drasator.stark.Literal;

import javax.annotation.Nonnull;

/**
 * Checks and normalizes the language tags of literals.
 */
public interface LanguageHandler {

    /**
     * Whether the tag is a valid language tag for this handler.
     */
    boolean isRecognizedLanguage(@Nonnull String theLang);

    /**
     * Verifies the language tag of a literal.
     *
     * @throws InvalidLiteral if the tag is not valid
     */
    boolean verifyLanguage(@Nonnull String theValue, @Nonnull String theLang) throws InvalidLiteral;

    /**
     * The literal with its language tag normalized.
     */
    @Nonnull
    Literal normalizeLanguage(@Nonnull String theValue, @Nonnull String theLang) throws InvalidLiteral;

    /**
     * Normalizes the tag alone and throws InvalidLiteral for a bad tag; ParserContext builds the
     * literal from this result rather than calling normalizeLanguage.
     */
    @Nonnull
    String normalizeLanguageTag(@Nonnull String theLang) throws InvalidLiteral;

    /**
     * The name of the handler.
     */
    @Nonnull
    String key();
}
