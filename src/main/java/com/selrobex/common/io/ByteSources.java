/*
 * Wraps a Guava ByteSource so every stream it opens gzip-decompresses the bytes read from the
 * original source.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import shadow.com.google.common.google.common.io.ByteSource;

public final class ByteSources {

    private ByteSources() {
        throw new AssertionError();
    }

    public static ByteSource gzip(ByteSource theByteSource) {
        return new GZIPByteSource(theByteSource);
    }

    private static final class GZIPByteSource extends ByteSource {

        /**
         * The original byte source
         */
        private final ByteSource mSource;

        private GZIPByteSource(ByteSource theSource) {
            mSource = theSource;
        }

        @Override
        public String toString() {
            return "GZIPByteSource.create(" + mSource.toString() + ")";
        }

        @Override
        public InputStream openStream() throws IOException {
            // The GZIPInputStream constructor reads the gzip header at once, so openStream throws
            // an IOException when the data doesn't start with one; closing it closes the source's
            // stream.
            return new GZIPInputStream(mSource.openStream());
        }
    }
}
