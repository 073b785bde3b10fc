/*
 * Writes nested, indented blocks to a Writer by sending every character through append(char). That
 * method inserts the current indentation only when the first character other than a newline
 * arrives on a line. A stack of open specs keeps each block's end marker and indent size, so
 * endBlock can undo what the matching beginBlock did. mIndent always equals the sum of the indent
 * sizes of the open blocks.
 */
package com.selrobex.common.io.block;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link BlockWriter} writing to a {@link Writer}; an I/O failure is thrown as an {@link UncheckedIOException}.
 */
public class TextBlockWriter implements BlockWriter {

    private final Writer mOut;

    private final Deque<BlockSpec> mBlocks = new ArrayDeque<>();

    private int mIndent = 0;

    /**
     * Set by a newline. Indentation is written only when the next other character arrives, so
     * blank lines get no trailing spaces.
     */
    private boolean mAtLineStart = true;

    /**
     * Starts as a newline so that the writer behaves as though it is at the start of a line.
     */
    private char mLast = '\n';

    public TextBlockWriter(final Writer theOut) {
        mOut = theOut;
    }

    @Override
    public BlockWriter beginBlock() {
        return beginBlock(BlockSpec.INDENTED);
    }

    @Override
    public BlockWriter beginBlock(final BlockSpec theSpec) {
        // The begin marker is written before the indent grows, so it sits at the enclosing block's
        // indentation.
        write(theSpec.begin());
        mBlocks.push(theSpec);
        mIndent += theSpec.indentSize();
        if (theSpec.isNewLineAfterBegin()) {
            println();
        }
        return this;
    }

    @Override
    public BlockWriter endBlock() {
        if (mBlocks.isEmpty()) {
            throw new IllegalStateException("No block to end");
        }
        final BlockSpec aSpec = mBlocks.pop();
        // The line break is skipped at the start of a line, so an end marker that follows println
        // leaves no empty line.
        if (aSpec.isNewLineBeforeEnd() && !mAtLineStart) {
            println();
        }
        // The indent shrinks before the end marker is written, so a marker on a new line lines up
        // with its begin line. For example, in a block of size 2 opened at indent 2, the inner
        // lines start at column 4 and the closing brace at column 2.
        mIndent -= aSpec.indentSize();
        write(aSpec.end());
        if (aSpec.isNewLineAfterEnd()) {
            println();
        }
        return this;
    }

    @Override
    public BlockWriter print(final Object theObject) {
        return write(String.valueOf(theObject));
    }

    @Override
    public BlockWriter println() {
        return append('\n');
    }

    @Override
    public BlockWriter println(final Object theObject) {
        return print(theObject).println();
    }

    @Override
    public BlockWriter printSpace() {
        // After "a" this appends a space; after "a " or at the start of a line it does nothing.
        return mAtLineStart || mLast == ' ' ? this : append(' ');
    }

    @Override
    public BlockWriter write(final String theString) {
        return append(theString);
    }

    @Override
    public BlockWriter append(final CharSequence theText) {
        // As in StringBuilder.append, a null sequence is written as the text null.
        final CharSequence aText = theText == null ? "null" : theText;
        for (int i = 0; i < aText.length(); i++) {
            append(aText.charAt(i));
        }
        return this;
    }

    @Override
    public BlockWriter append(final char theChar) {
        try {
            if (theChar == '\n') {
                mOut.write('\n');
                mAtLineStart = true;
            }
            else {
                // For example, with mIndent 4, append('x') after a newline writes four spaces and
                // then x.
                if (mAtLineStart) {
                    for (int i = 0; i < mIndent; i++) {
                        mOut.write(' ');
                    }
                    mAtLineStart = false;
                }
                mOut.write(theChar);
            }
            // Kept for printSpace, which needs to know the previous character.
            mLast = theChar;
            return this;
        }
        catch (IOException e) {
            // The BlockWriter methods declare no checked exceptions, so an IOException is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        // Returns the Writer's own toString; for a StringWriter, that is the text written so far.
        return mOut.toString();
    }
}
