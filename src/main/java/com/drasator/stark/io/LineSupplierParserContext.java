/*
 * Adapts a LineSupplier to the Reader that an IOParserContext parses, so that several such
 * contexts can share one document's lines. BatchReader walks each batch line by line, puts back
 * the line break that readLine removed, and reports the end of input once the supplier returns
 * null.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A parser context that reads the batches of lines of a {@link LineSupplier}.
 */
public class LineSupplierParserContext extends IOParserContext {

    public LineSupplierParserContext(@Nonnull final LineSupplier theSupplier, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        super(new BatchReader(theSupplier), theHandler, theOptions);
    }

    /**
     * Reads the lines of the batches, each followed by a line break.
     */
    private static final class BatchReader extends Reader {

        private final LineSupplier mSupplier;

        private List<String> mBatch;

        private int mLine;

        /**
         * Starts empty, so the first read goes to fill and fetches the first batch.
         */
        private String mCurrent = "";

        private int mPos;

        /**
         * Once set, fill returns false at once and nextBatch is never called again.
         */
        private boolean mDone;

        private BatchReader(final LineSupplier theSupplier) {
            mSupplier = theSupplier;
        }

        private boolean fill() throws IOException {
            // Loops because a fetched batch gives no characters until its first line is taken;
            // each line holds at least its added line break.
            while (mPos >= mCurrent.length()) {
                if (mDone) {
                    return false;
                }
                if (mBatch == null || mLine >= mBatch.size()) {
                    try {
                        mBatch = mSupplier.nextBatch();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // Restores the interrupt status and reports the interruption as an
                        // IOException, which read is allowed to throw.
                        throw new InterruptedIOException();
                    }
                    mLine = 0;
                    if (mBatch == null) {
                        mDone = true;
                        return false;
                    }
                    continue;
                }
                mCurrent = mBatch.get(mLine++) + "\n";
                mPos = 0;
            }
            return true;
        }

        @Override
        public int read(final char[] theBuffer, final int theOffset, final int theLength) throws IOException {
            if (theLength == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            // Copies at most the rest of the current line: a 13 character line read into an 8192
            // char buffer returns 14, its line break included.
            final int n = Math.min(theLength, mCurrent.length() - mPos);
            mCurrent.getChars(mPos, mPos + n, theBuffer, theOffset);
            mPos += n;
            return n;
        }

        @Override
        public void close() {
        }
    }
}
