/*
 * Wraps another writer and routes every character through write(int). That method emits the
 * pending indentation as spaces just before the first non-newline character of each line. The
 * shared state is the stack of open block specs and the running indent total. beginBlock and
 * endBlock must pair up, each end undoing the indent its begin added. Because indentation is
 * written lazily, blank lines carry no spaces, and an indent change takes effect at the next
 * line's first character.
 */
package com.drasator.common.io.block;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

import com.selrobex.common.io.block.BlockSpec;

/**
 * A writer of text in nested blocks: every line inside a block is indented by the indentation of the
 * open blocks, and each block is opened and closed with the markers and line breaks of its {@link BlockSpec}.
 */
public class BlockWriter extends Writer {

    private static final BlockSpec NO_MARKERS = BlockSpec.INDENTED;

    private final Writer mOut;

    private final Deque<BlockSpec> mBlocks = new ArrayDeque<>();

    /**
     * Sum of the indent sizes of the open blocks; two open blocks of size 2 give 4 spaces.
     */
    private int mIndent = 0;

    /**
     * True at the start and after each newline; while true, no indentation has been written for
     * the current line.
     */
    private boolean mAtLineStart = true;

    public BlockWriter(@Nonnull final Writer theOut) {
        mOut = theOut;
    }

    /**
     * Opens an indented block without markers.
     */
    public void beginBlock() throws IOException {
        beginBlock(NO_MARKERS);
    }

    /**
     * Writes the begin marker of the block and indents the lines that follow.
     */
    public void beginBlock(@Nonnull final BlockSpec theSpec) throws IOException {
        // The begin marker is written before the indent grows, so it sits at the enclosing block's
        // indentation.
        write(theSpec.begin());
        mBlocks.push(theSpec);
        mIndent += theSpec.indentSize();
        if (theSpec.isNewLineAfterBegin()) {
            println();
        }
    }

    /**
     * Ends the innermost block: writes its end marker, at the indentation of the enclosing block.
     *
     * @throws IllegalStateException if no block is open
     */
    public void endBlock() throws IOException {
        if (mBlocks.isEmpty()) {
            throw new IllegalStateException("No block to end");
        }
        final BlockSpec aSpec = mBlocks.pop();
        // Breaks the line only if text is pending on it, so an end that follows a fresh line adds
        // no blank line.
        if (aSpec.isNewLineBeforeEnd() && !mAtLineStart) {
            println();
        }
        // The indent shrinks before the end marker is written, so a marker at line start gets the
        // enclosing indentation.
        mIndent -= aSpec.indentSize();
        write(aSpec.end());
        if (aSpec.isNewLineAfterEnd()) {
            println();
        }
    }

    public void println() throws IOException {
        write('\n');
    }

    public void print(final Object theObject) throws IOException {
        write(String.valueOf(theObject));
    }

    public void print(final String theString) throws IOException {
        write(theString == null ? "null" : theString);
    }

    @Override
    public void write(final int theChar) throws IOException {
        if (theChar == '\n') {
            mOut.write('\n');
            mAtLineStart = true;
        }
        else {
            if (mAtLineStart) {
                for (int i = 0; i < mIndent; i++) {
                    mOut.write(' ');
                }
                mAtLineStart = false;
            }
            mOut.write(theChar);
        }
    }

    @Override
    public void write(@Nonnull final char[] theBuffer, final int theOffset, final int theLength) throws IOException {
        // Each character goes through write(int), so indentation also applies inside buffers
        // holding several lines.
        for (int i = theOffset; i < theOffset + theLength; i++) {
            write(theBuffer[i]);
        }
    }

    @Override
    public void write(@Nonnull final String theString) throws IOException {
        for (int i = 0; i < theString.length(); i++) {
            write(theString.charAt(i));
        }
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped writer without ending open blocks or writing their end markers.
        mOut.close();
    }
}
