/*
 * Pairs a literal with a numeric ID as an immutable index entry; equality and hashing use both,
 * while toString shows only the literal.
 */
package com.selrobex.drasator.db.index.literals;

import com.drasator.stark.Literal;

import java.util.Objects;

/**
 * {@link LiteralEntry} implementation.
 */
final class LiteralEntryImpl implements LiteralEntry {

    private final Literal mLiteral;
    private final long mID;

    LiteralEntryImpl(Literal theLiteral) {
        // Entries made without an ID all get -3L, so two of them are equal exactly when their
        // literals are equal.
        this(theLiteral, -3L);
    }

    LiteralEntryImpl(Literal theLiteral, long theID) {
        mLiteral = theLiteral;
        mID = theID;
    }

    @Override
    public Literal getLiteral() {
        return mLiteral;
    }

    @Override
    public long getID() {
        return mID;
    }

    @Override
    public String toString() {
        return mLiteral.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final LiteralEntryImpl that = (LiteralEntryImpl) other;
        // Both the ID and the literal must match, so the same literal under two different IDs
        // gives two distinct entries.
        return mID == that.mID && mLiteral.equals(that.mLiteral);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLiteral, mID);
    }
}
