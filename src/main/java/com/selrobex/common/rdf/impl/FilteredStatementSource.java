/*
 * Filters a delegated statement source by a predicate along two paths: statements() filters the
 * iterator lazily, and streams() wraps each stream so that its parser's handler forwards only the
 * statements that pass. Namespaces, start and end events, context, names, lengths, byte totals and
 * estimated counts pass through unchanged, so a wrapped stream's count describes the unfiltered
 * data. Equality and hashing combine the predicate with the wrapped source. A predicate that does
 * not override equals, such as a lambda, compares by identity.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * A simple, {@link Predicate} based filter of the underlying statement source.
 *
 *
 */
public class FilteredStatementSource extends DelegatingStatementSource {

	/**
	 * The same predicate instance is handed to every wrapped stream and handler, so it must
	 * tolerate being called from each of them.
	 */
	protected final Predicate<Statement> mFilter;

	public FilteredStatementSource(StatementSource theSource, Predicate<Statement> theStmtSrcFilter) {
		super(theSource);
		mFilter = theStmtSrcFilter;
	}

	@Override
	public StatementIterator statements() {
		// Nothing is tested here; each statement is checked only as the returned iterator
		// advances.
		return new DefaultStatementIterator(Iterators.filter(super.statements(), mFilter::test));
	}

	@Override
	public Resource getContext() {
		return getSource().getContext();
	}

	@Override
	public List<RDFStream> streams() {
		ImmutableList.Builder<RDFStream> aBuilder = ImmutableList.builder();
        // Streams are wrapped rather than parsed, so no input is read until a caller invokes parse
        // on a wrapped stream.
        for (RDFStream aStream : super.streams()) {
            aBuilder.add(new FilteredRDFStream(aStream, mFilter));
        }
        return aBuilder.build();
	}

	@Override
	public int hashCode() {
		return Objects.hash(mFilter, getSource());
	}

	@Override
	public boolean equals(Object theOther) {
		if (theOther instanceof FilteredStatementSource) {
			FilteredStatementSource aFilteredStmtSrc = (FilteredStatementSource) theOther;

			// Both the predicate and the source must match, so one predicate over two different
			// sources gives unequal instances.
			return Objects.equals(aFilteredStmtSrc.mFilter, mFilter) &&  Objects.equals(aFilteredStmtSrc.getSource(), getSource());
		}

		return false;
	}

    /**
     * Every method forwards to the wrapped stream except parse, which swaps in the filtering
     * handler.
     */
    private static final class FilteredRDFStream implements RDFStream {

        private final RDFStream mStream;
        private final Predicate<Statement> mFilter;

        public FilteredRDFStream(RDFStream theStream, Predicate<Statement> theFilter) {
            mStream = theStream;
            mFilter = theFilter;
        }

        @Override
        public long bytesRead() {
            return mStream.bytesRead();
        }

        @Override
        public void parse(RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException {
            mStream.parse(new FilteredRDFHandler(theHandler, mFilter));
        }

        @Override
        public Resource getContext() {
            return mStream.getContext();
        }

        @Override
        public boolean hasContext() {
            return mStream.hasContext();
        }

        @Override
        public String getName() {
            return mStream.getName();
        }

        @Override
        public long length() {
            return mStream.length();
        }

        @Override
        public long estimatedCount() {
            // This is the wrapped stream's count and ignores the filter, so with a predicate that
            // rejects everything it can still be large.
            return mStream.estimatedCount();
        }

        @Override
        public void close() throws IOException {
            mStream.close();
        }
    }

    /**
     * Start, end and namespace events are always forwarded, so the downstream handler sees a
     * complete document even when every statement is rejected.
     */
    private static final class FilteredRDFHandler implements RDFHandler {

        private final RDFHandler mHandler;
        private final Predicate<Statement> mFilter;

        public FilteredRDFHandler(RDFHandler theHandler, Predicate<Statement> theFilter) {
            mHandler = theHandler;
            mFilter = theFilter;
        }

        @Override
        public void end() throws RDFHandlerException {
            mHandler.end();
        }

        @Override
        public void start() throws RDFHandlerException {
            mHandler.start();
        }

        @Override
        public void namespace(@Nonnull String thePrefix, @Nonnull String theURI) throws RDFHandlerException {
            mHandler.namespace(thePrefix, theURI);
        }

        @Override
        public void handle(@Nonnull Statement theStmt) throws RDFHandlerException {
            // Rejected statements are dropped silently, with no count or callback.
            if (mFilter.test(theStmt)) {
                mHandler.handle(theStmt);
            }
        }
    }
}
