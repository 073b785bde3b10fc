/*
 * Wraps a Guava ByteSink so each stream it opens gzip-compresses the written bytes before they
 * reach the backing sink.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import shadow.com.google.common.google.common.io.ByteSink;

/**
 * Generators for {@link ByteSink}s
 */
public final class ByteSinks {

    private ByteSinks() {
        throw new AssertionError();
    }

    public static ByteSink gzip(ByteSink theSink) {
        return new GZIPByteSink(theSink);
    }

    private static final class GZIPByteSink extends ByteSink {
        /**
         * The backing sink
         */
        private final ByteSink mSink;

        private GZIPByteSink(ByteSink theSink) {
            mSink = theSink;
        }

        public static GZIPByteSink create(ByteSink theByteSink) {
            // A sink that is already a GZIPByteSink is returned as is, so this method never adds a
            // second layer of compression.
            if (theByteSink instanceof GZIPByteSink) {
                return (GZIPByteSink) theByteSink;
            }

            return new GZIPByteSink(theByteSink);
        }

        @Override
        public OutputStream openStream() throws IOException {
            // Closing the returned stream writes the gzip trailer and closes the backing sink's
            // stream.
            return new GZIPOutputStream(mSink.openStream());
        }
    }
}
