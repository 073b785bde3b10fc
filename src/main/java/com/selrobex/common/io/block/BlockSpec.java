/*
 * Holds the formatting settings of one block. Shared specs such as INDENTED are frozen, and
 * callers derive variants with copy() followed by chained setters. Every setter passes through
 * modify(), which throws IllegalStateException once the spec is frozen.
 */
package com.selrobex.common.io.block;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * How a {@link BlockWriter} writes a block: its indentation, the markers written at its beginning and
 * end, and the line breaks around them. A spec is changed through a {@link #copy() copy}, which can then
 * be made {@link #immutable() immutable}.
 */
public final class BlockSpec {

    /**
     * A block indented by 2 spaces, without markers or line breaks.
     */
    public static final BlockSpec INDENTED = new BlockSpec().immutable();

    /**
     * These defaults are exactly INDENTED: a 2-space indent, empty markers and no line breaks.
     */
    private int mIndentSize = 2;

    private String mBegin = "";

    private String mEnd = "";

    private boolean mNewLineAfterBegin = false;

    private boolean mNewLineBeforeEnd = false;

    private boolean mNewLineAfterEnd = false;

    /**
     * copy() does not carry this flag over, so a copy of a frozen spec starts out modifiable.
     */
    private boolean mImmutable = false;

    private BlockSpec() {
    }

    /**
     * A modifiable copy of this spec.
     */
    @Nonnull
    public BlockSpec copy() {
        final BlockSpec aCopy = new BlockSpec();
        aCopy.mIndentSize = mIndentSize;
        aCopy.mBegin = mBegin;
        aCopy.mEnd = mEnd;
        aCopy.mNewLineAfterBegin = mNewLineAfterBegin;
        aCopy.mNewLineBeforeEnd = mNewLineBeforeEnd;
        aCopy.mNewLineAfterEnd = mNewLineAfterEnd;
        return aCopy;
    }

    /**
     * This spec, made unmodifiable.
     */
    @Nonnull
    public BlockSpec immutable() {
        // Freezes this instance in place instead of returning a frozen copy, and nothing unfreezes
        // it.
        mImmutable = true;
        return this;
    }

    private BlockSpec modify() {
        // On INDENTED, indentSize(4) fails here with this message.
        Preconditions.checkState(!mImmutable, "Block spec is immutable, modify a copy");
        return this;
    }

    @Nonnull
    public BlockSpec indentSize(final int theIndentSize) {
        // The argument is checked before mutability, so indentSize(-1) on a frozen spec throws
        // IllegalArgumentException rather than IllegalStateException. TextBlockWriter adds this
        // value to, and later subtracts it from, its running indent.
        Preconditions.checkArgument(theIndentSize >= 0);
        modify().mIndentSize = theIndentSize;
        return this;
    }

    @Nonnull
    public BlockSpec marker(@Nonnull final Bracket theBracket) {
        // For CURLY this sets the begin marker to "{" and the end marker to "}".
        return marker(theBracket.open(), theBracket.close());
    }

    @Nonnull
    public BlockSpec marker(@Nonnull final String theBegin, @Nonnull final String theEnd) {
        // modify() is checked once for both markers, and the end marker is then set on the same,
        // already-checked spec.
        modify().mBegin = theBegin;
        mEnd = theEnd;
        return this;
    }

    @Nonnull
    public BlockSpec newLineAfterBegin(final boolean theValue) {
        modify().mNewLineAfterBegin = theValue;
        return this;
    }

    @Nonnull
    public BlockSpec newLineBeforeEnd(final boolean theValue) {
        modify().mNewLineBeforeEnd = theValue;
        return this;
    }

    @Nonnull
    public BlockSpec newLineAfterEnd(final boolean theValue) {
        modify().mNewLineAfterEnd = theValue;
        return this;
    }

    public int indentSize() {
        return mIndentSize;
    }

    @Nonnull
    public String begin() {
        return mBegin;
    }

    @Nonnull
    public String end() {
        return mEnd;
    }

    public boolean isNewLineAfterBegin() {
        return mNewLineAfterBegin;
    }

    public boolean isNewLineBeforeEnd() {
        return mNewLineBeforeEnd;
    }

    public boolean isNewLineAfterEnd() {
        return mNewLineAfterEnd;
    }
}
