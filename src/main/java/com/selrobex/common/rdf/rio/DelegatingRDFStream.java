/*
 * Wraps another RDF stream and forwards every call to it unchanged, close and toString included,
 * so a subclass overrides only the calls it alters and reaches the wrapped stream through
 * getDelegate.
 */
package com.selrobex.common.rdf.rio;

import java.io.IOException;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;

/**
 * An {@link RDFStream} passing every call to another one.
 */
public class DelegatingRDFStream implements RDFStream {

    /**
     * Set once in the constructor and never replaced; it is not checked for null, so a null
     * delegate fails on the first forwarded call.
     */
    private final RDFStream mDelegate;

    public DelegatingRDFStream(final RDFStream theDelegate) {
        mDelegate = theDelegate;
    }

    protected RDFStream getDelegate() {
        return mDelegate;
    }

    @Override
    public void parse(final RDFHandler theHandler) throws IOException {
        mDelegate.parse(theHandler);
    }

    @Override
    public Resource getContext() {
        return mDelegate.getContext();
    }

    @Override
    public boolean hasContext() {
        return mDelegate.hasContext();
    }

    @Override
    public String getName() {
        return mDelegate.getName();
    }

    @Override
    public long length() {
        return mDelegate.length();
    }

    @Override
    public long bytesRead() {
        return mDelegate.bytesRead();
    }

    @Override
    public long estimatedCount() {
        return mDelegate.estimatedCount();
    }

    /**
     * Closing the wrapper closes the wrapped stream too; the wrapper holds no resource of its own.
     */
    @Override
    public void close() throws IOException {
        mDelegate.close();
    }

    @Override
    public String toString() {
        return mDelegate.toString();
    }
}
