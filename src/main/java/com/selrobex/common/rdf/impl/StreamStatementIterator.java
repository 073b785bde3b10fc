/*
 * Adapts the iterator from RDFStreamProcessor.iteration over a list of streams to Guava's
 * AbstractIterator, so hasNext and next follow its look-ahead, with computeNext fetching one
 * statement ahead or signalling end of data. Errors while iterating reach callers as unchecked
 * exceptions, a failure to read namespaces yields an empty set with a warning, and a failure while
 * closing is logged rather than thrown.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Provides an iterator view over a series of RDF streams
 *
 */
public final class StreamStatementIterator extends AbstractIterator<Statement> implements StatementIterator {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementIterator.class);

	private final StatementIterator mIter;

    public StreamStatementIterator(RDFStream theStream) {
        this(ImmutableList.of(theStream));
    }

    public StreamStatementIterator(List<RDFStream> theStreams) {
        mIter = RDFStreamProcessor.iteration(theStreams);
        // Registration happens only after iteration setup succeeds, so a constructor that throws
        // leaves nothing registered.
        Disposables.markCreated(this);
    }

    @Override
    public Namespaces namespaces() {
        try {
            return mIter.namespaces();
        }
        catch (Throwable e) {
            LOGGER.warn("Error getting namespaces", e);
            return ImmutableNamespaces.empty();
        }
    }

    @Override
	protected Statement computeNext() {
		try {
			// endOfData returns null and marks the iterator finished, so computeNext is not called
			// again.
			return mIter.hasNext() ? mIter.next() : endOfData();
		}
		catch (Throwable e) {
			// RuntimeExceptions and Errors, including UncheckedIOException, are rethrown
			// unchanged; only checked throwables reach the wrapping below.
			Throwables.propagateIfPossible(e, UncheckedIOException.class);
			throw new UncheckedIOException(new IOException(e));
		}
	}

	@Override
	public void close() {
		// The release is recorded first, so it is recorded even if closing the parser throws.
		Disposables.markReleased(this);
		try {
			mIter.close();
		}
		catch (Throwable e) {
			LOGGER.warn("Failed to close input stream from parsing: {}", e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

}
