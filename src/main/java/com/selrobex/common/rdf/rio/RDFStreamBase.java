/*
 * Skeletal RDF stream answering with defaults (-1 for unknown length and count, no context, a
 * close that does nothing), so a subclass supplies only parse and getName; EMPTY is a shared
 * instance with no statements.
 */
package com.selrobex.common.rdf.rio;

import java.io.IOException;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;

/**
 * Base of the {@link RDFStream RDF streams}: no context, unknown length and count, nothing to close.
 */
public abstract class RDFStreamBase implements RDFStream {

    /**
     * A stream without statements.
     */
    public static final RDFStream EMPTY = new RDFStreamBase() {
        @Override
        public void parse(final RDFHandler theHandler) {
            // Start and end with nothing between, so a handler still sees a whole, empty document.
            theHandler.start();
            theHandler.end();
        }

        @Override
        public String getName() {
            return "empty";
        }

        @Override
        public long length() {
            // Zero rather than the -1 of the base, since the size is known.
            return 0;
        }

        @Override
        public long estimatedCount() {
            return 0;
        }
    };

    @Override
    public Resource getContext() {
        return null;
    }

    @Override
    public boolean hasContext() {
        // Derived from getContext, so a subclass that overrides only getContext gets hasContext
        // right too.
        return getContext() != null;
    }

    @Override
    public long length() {
        return -1L;
    }

    @Override
    public long bytesRead() {
        return 0L;
    }

    @Override
    public long estimatedCount() {
        return -1L;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public String toString() {
        return getName();
    }
}
