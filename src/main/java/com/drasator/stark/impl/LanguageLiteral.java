/*
 * Represents a literal with a language tag; its datatype is always LANG_STRING. Equality needs the
 * same label exactly and tags that match ignoring case, so "chat"@en equals "chat"@EN. The hash
 * uses only the label, which keeps such case-differing tags hashing alike.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An implementation for a RDF Literal with a language specifier.
 */
public final class LanguageLiteral extends AbstractLiteral {

    private final Optional<String> mLang;

    public LanguageLiteral(final @Nonnull String theLabel, final @Nonnull String theLang) {
        super(theLabel);
        // After the null check, Optional.of always holds a value, so the get calls in equals
        // cannot fail.
        mLang = Optional.of(Preconditions.checkNotNull(theLang, "language tag cannot be null"));
    }

    @Override
    @Nonnull
    public Optional<String> lang() {
        return this.mLang;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.LANG_STRING;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.mLabel);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == null)
            return false;
        else if (theObject == this)
            return true;
        else if (theObject instanceof LanguageLiteral) {
            LanguageLiteral aLit = (LanguageLiteral) theObject;
            // Only another LanguageLiteral can be equal. The labels must match exactly, while the
            // tags are compared ignoring case.
            return this.mLabel.equals(aLit.mLabel) && this.mLang.get().equalsIgnoreCase(aLit.mLang.get());
        } else
            return false;
    }
}
