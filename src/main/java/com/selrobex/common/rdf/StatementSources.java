package com.selrobex.common.rdf;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.FilteredStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Utility class for working with {@link StatementSource}
 * </p>
 *
 */
public final class StatementSources {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatementSources.class);

    /**
     * One shared instance; it holds no state.
     */
    private static final StatementSource EMPTY = new EmptyStatementSource();

    private StatementSources() {
        throw new AssertionError();
    }

    /**
     * Closes the statement source without any exceptions being thrown.
     */
    public static void closeQuietly(StatementSource theSource) {
        // A null source is ignored; close failures are logged and never rethrown.
        try {
            if (theSource != null) {
                theSource.close();
            }
        } catch (Exception aE) {
            LOGGER.error("There was an error closing a statement source.", aE);
        }
    }

    public static StatementSource empty() {
        return EMPTY;
    }

    /**
     * Combines the provided statement sources into one forming a concatenation of each's statements.
     *
     * @param theSource
     * @return
     */
    public static StatementSource concat(final Iterable<StatementSource> theSource) {
        // The input is copied, so the result does not track later changes to the iterable.
        return new ConcatStatementSource(ImmutableList.copyOf(theSource));
    }

    /**
     * Combines the provided statement sources into one forming a concatenation of each's statements.
     *
     * @param theSource
     * @param theOther
     * @param theRest
     * @return
     */
    public static StatementSource concat(final StatementSource theSource,
                                         final StatementSource theOther,
                                         final StatementSource... theRest) {
        // Sources are concatenated in argument order: theSource, theOther, then theRest.
        return new ConcatStatementSource(Lists.newArrayList(Iterables.concat(Lists.newArrayList(theSource, theOther),
                                                                      new ArrayIterable<>(theRest))));
    }

    /**
     * Copy the statements in the provided context to the target context.  The statements provided by all contexts which do
     * not match the specified source context will continue to flow through.
     *
     * @param theSrc the source
     * @param theSourceContext the source context that should be copied
     * @param theTargetContext the target context the statements should be copied to
     *
     * @return a statement source which will (invisibly) copy statements in the provided context to the target context while they flow through.
     */
    public static StatementSource copyContext(final StatementSource theSrc, final Resource theSourceContext, final Resource theTargetContext) {
        return new ContextCopyStatementSourceImpl(theSrc, theSourceContext, theTargetContext);
    }

    /**
     * Override all of the statement contexts from the source to the target context
     * @param theSrc
     * @param theContext
     *
     * @return
     */
    public static StatementSource usingContext(final StatementSource theSrc, final Resource theContext) {
        return new ContextOverrideStatementSource(theSrc, theContext);
    }

    /**
     * Fall back to the target context for all of the statements in the  source,
     * unless they already have a context.
     *
     * @param theSrc
     * @param theContext
     *
     * @return
     */
    public static StatementSource withFallbackContext(final StatementSource theSrc, final Resource theContext) {
        // A source reporting a single context, such as a ContextOverrideStatementSource, is
        // returned as is and never wrapped.
        if (theSrc.getContext() != null) {
            // We never override if we already have a single context
            return theSrc;
        }
        else {
            return new ContextFallbackStatementSource(theSrc, theContext);
        }
    }

    /**
     * Collects the statements into a {@link Set}
     *
     * @param theSrc
     * @return
     */
    public static Set<Statement> toModel(final StatementSource theSrc) throws IOException {
		// Duplicate statements collapse in the set; any failure, including one from closing the
		// iterator, surfaces as an IOException.
		final Set<Statement> aGraph = new HashSet<>();

		try (StatementIterator aIter = theSrc.statements()) {
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

            return aGraph;
		} catch (Exception aE) {
			throw new IOException(aE);
		}
    }

    /**
     * Collect the statements provided by the specified source, and return the number of statements.
     *
     * @param theSrc the source
     * @return the number of statements in the specified source
     * @throws IOException if an error occurs during processing
     */
    public static long size(final StatementSource theSrc) throws IOException {
        // Opens a fresh iterator and reads it to the end, so this costs a full pass over the
        // source; the iterator is closed in finally even on failure.
        StatementIterator aIter = null;
        try {
            long aSize = 0;
            aIter = theSrc.statements();
            while (aIter.hasNext()) {
                aIter.next();
                aSize++;
            }
            return aSize;
        } catch (Exception aE) {
            throw new IOException(aE);
        } finally {
            AutoCloser.close(aIter);
        }
    }

    /**
     * Write the contents of the statement source to the provided output stream in the specified format
     *
     * @param theSource the statement source to write
     * @param theFormat the format to write the contents in
     * @param theOutputStream the output stream
     * @param theReporter the progress reporter
     * @return the number of statements provided by the specified source that were written
     * @throws IOException if an error occurs
     */
    public static long write(final StatementSource theSource, final RDFFormat theFormat, final OutputStream theOutputStream, final ProgressReporter theReporter) throws IOException {
        return write(theSource, RDFWriters.to(theOutputStream, theFormat).get(), theReporter);
    }

    /**
     * Write the contents of the statement source to the provided output stream in the specified format
     *
     * @param theSource the statement source to write
     * @param theWriter the writer
     * @param theReporter the progress reporter
     * @return the number of statements provided by the specified source that were written
     * @throws IOException if an error occurs
     */
    public static long write(final StatementSource theSource, final RDFWriter theWriter, final ProgressReporter theReporter) throws IOException {
        return write(theSource, Optional.empty(), theWriter, theReporter);
    }


    /**
     * Write the contents of the statement source to the provided output stream in the specified format
     *
     * @param theSource the statement source to write
     * @param theNamespaces the namespaces to be written
     * @param theWriter the writer
     * @param theReporter the progress reporter
     * @return the number of statements provided by the specified source that were written
     * @throws IOException if an error occurs
     */
    public static long write(final StatementSource theSource, final Optional<Iterable<Namespace>> theNamespaces, final RDFWriter theWriter, final ProgressReporter theReporter) throws IOException {
        final StatementIterator aIter = theSource.statements();
        final long aSize = theSource.estimatedCount();

        final long aInterval;
        final ProgressReporter aReporter;

        // An estimate of -1 means the size is unknown; progress then goes to the silent reporter,
        // so the caller's reporter is never advanced.
        if (aSize != -1) {
            // Must be a power of two for the mask test below: with 1024 it fires at counts 0,
            // 1024, 2048 and so on.
            aInterval = 1024L;
            aReporter = theReporter;
            aReporter.incrementMaxProgress(aSize);
        }
        else {
            aInterval = Long.MAX_VALUE;
            aReporter = ProgressReporter.SILENT;
        }

        // Any failure from the writer or the iterator is rethrown as an IOException; aIter is
        // closed in finally either way.
        try {
            long aCount = 0;
            theWriter.start();

            // Explicit namespaces replace the iterator's; orElse still evaluates
            // aIter.namespaces() in both cases.
            for (Namespace aNamespace : theNamespaces.orElse(aIter.namespaces())) {
                theWriter.namespace(aNamespace.prefix(), aNamespace.iri());
            }

            while (aIter.hasNext()) {
                if ((aCount++ & (aInterval - 1)) == 0) {
                    aReporter.increment(aInterval);
                }

                theWriter.handle(aIter.next());
            }

            theWriter.end();
            aReporter.increment(aCount % aInterval);

            // The real number written, which may differ from the estimate used for progress.
            return aCount;
        } catch (Exception aE) {
            throw new IOException(aE);
        } finally {
            AutoCloser.close(aIter);
        }
    }

    /**
     * Filter the provided source using the provided predicate, returning a new source containing only statements which pass
     * the predicate.
     *
     * @param theSource the source to filter
     * @param theFilter the predicate to apply to each statement
     * @return the new filter source
     */
    public static StatementSource filter(final StatementSource theSource, final Predicate<Statement> theFilter) {
        return new FilteredStatementSource(theSource, theFilter);
    }

    /**
     * Obfuscate the statements provided by the specified source using the provided obfuscator
     *
     * @param theSource the source of statements
     * @param theObfuscator the obfuscator to use
     * @return the obfuscated source
     */
    public static StatementSource obfuscated(final StatementSource theSource, final RDFObfuscator theObfuscator) {
        return new ObfuscatedStatementSource(theSource, theObfuscator);
    }

    /**
     * Create a new statement source which wraps the provided delegate and returns true to {@link StatementSource#containsVirtual()}.
     */
    public static StatementSource virtual(final StatementSource theSource) {
        // Everything except containsVirtual() is left to the delegate.
        return new DelegatingStatementSource(theSource) {
            @Override
            public boolean containsVirtual() {
                return true;
            }
        };
    }

    private static final class EmptyStatementSource extends AbstractStatementSource {

        @Override
        public StatementIterator statements() {
            return StatementIterators.empty();
        }

        @Override
        public long estimatedCount() {
            // Exact, not an estimate: this source never yields a statement.
            return 0;
        }
    }

    private static final class ObfuscatedStatementSource extends AbstractStatementSource {

        private final StatementSource mSource;
        private final RDFObfuscator mObfuscator;

        private ObfuscatedStatementSource(final StatementSource theSource, final RDFObfuscator theObfuscator) {
            mSource = theSource;
            mObfuscator = theObfuscator;
        }

        @Override
        public StatementIterator statements() {
            return StatementIterators.withNamespaces(StatementIterators.transform(mSource.statements(),
                                                                                  mObfuscator),
                                                     mObfuscator.namespaces());
        }

        @Override
        public long estimatedCount() {
            // Passed through from the wrapped source unchanged.
            return mSource.estimatedCount();
        }
    }

    /**
     * A {@link StatementSource} implementation backed by a single {@link RDFStream}.
     */
    public static class RDFStreamStatementSource implements StatementSource {

        private final RDFStream mRdfStream;
        private final Closeable mCloseable;

        /**
         * With no closeable given, close() does nothing.
         */
        public RDFStreamStatementSource(RDFStream rdfStream) {
            mRdfStream = rdfStream;
            mCloseable = () -> {};
        }

        public RDFStreamStatementSource(RDFStream rdfStream, Closeable closeable) {
            mRdfStream = rdfStream;
            mCloseable = closeable;
        }

        @Override
        public StatementIterator statements() {
            // Each call builds a new iterator over the same single stream.
            return new StreamStatementIterator(streams());
        }

        @Override
        public Resource getContext() {
            // Statements may carry any context, so no single one is reported.
            return null;
        }

        @Override
        public List<RDFStream> streams() {
            return Collections.singletonList(mRdfStream);
        }

        @Override
        public void close() throws IOException {
            mCloseable.close();
        }

        @Override
        public long estimatedCount() {
            return mRdfStream.estimatedCount();
        }
    }
}
