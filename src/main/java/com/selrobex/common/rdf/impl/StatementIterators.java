/*
 * Static factories that build StatementIterator instances from parsed input, plain iterables,
 * closeable iterators and other iterators. The stream-based factories configure an RDFStreams
 * builder with format, parser options and an optional context, then hand the result to
 * StreamStatementIterator. The anonymous adapters from create(Iterable), create(CloseableIterator,
 * Namespaces) and transform register with Disposables when built and mark themselves released on
 * close, so callers are expected to close them. The shared empty instance and the withNamespaces
 * wrapper do no such tracking. transform and withNamespaces close the iterator they wrap when they
 * are closed.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Helper methods for creating various types of {@link StatementIterator}s.
 *
 */
public final class StatementIterators {

	/**
	 * Throwing makes the class uninstantiable even through reflection.
	 */
	private StatementIterators() {
		throw new AssertionError();
	}

	public static StatementIterator create(InputStream theInput, RDFFormat theFormat, Options theParserConfig) {
		// A null context is passed on to the builder as is.
		return create(theInput, theFormat, theParserConfig, null);
	}

	public static StatementIterator create(InputStream theInput, RDFFormat theFormat, Options theParserConfig, Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forStream(theInput).format(theFormat).config(theParserConfig).context(theContext).build());
    }

	public static StatementIterator create(File theFile, RDFFormat theFormat, Options theParserConfig, Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forFile(theFile.toPath()).format(theFormat).config(theParserConfig).context(theContext).build());
	}

    public static StatementIterator create(RDFStream theStream) {
        return new StreamStatementIterator(theStream);
    }

    public static StatementIterator create(RDFStream... theStream) {
        // Arrays.asList views the varargs array without copying it.
        return new StreamStatementIterator(Arrays.asList(theStream));
    }

    public static StatementIterator create(List<RDFStream> theStreams) {
        return new StreamStatementIterator(theStreams);
    }

	/**
	 * iterator() is called once, when the adapter is built, so the Iterable is traversed a single
	 * time per returned iterator.
	 */
	public static StatementIterator create(final Iterable<Statement> theStatements) {
		final StatementIterator result = new StatementIterator() {
            final Iterator<Statement> mIter = theStatements.iterator();

			@Override
            public Namespaces namespaces() {
                return Namespaces.DEFAULT;
            }

			@Override
			public Statement next() {
				return mIter.next();
			}

			@Override
			public boolean hasNext() {
				return mIter.hasNext();
			}

			@Override
			public void close() {
				// Closing only records the release; the underlying iterator can still be advanced
				// afterwards.
				Disposables.markReleased(this);
			}
		};

		Disposables.markCreated(result);

		return result;
	}

    /**
     * One shared instance with a no-op close, so it can be closed any number of times and is never
     * registered with Disposables.
     */
    private final static StatementIterator EMPTY = new StatementIterator() {
        @Override public Statement next() { throw new NoSuchElementException(); }
        @Override public boolean hasNext() { return false; }
        @Override public void close() {}
    };

	/**
	 * Return a statement iterator that contains no statements (empty).
	 * @return an empty iterator
	 */
	public static StatementIterator empty() {
		return EMPTY;
	}

    public static StatementIterator create(final CloseableIterator<Statement> theIterator) {
        // Delegates with empty namespaces, so the result reports no prefixes.
        return create(theIterator, ImmutableNamespaces.empty());
    }

    public static StatementIterator create(final CloseableIterator<Statement> theIterator, final Namespaces theNamespaces) {

        final StatementIterator result = new StatementIterator() {

            @Override
            public Namespaces namespaces() {
                return theNamespaces;
            }

            @Override
            public Statement next() {
                return theIterator.next();
            }

            @Override
            public boolean hasNext() {
                return theIterator.hasNext();
            }

            @Override
            public void close() {
                // The release is recorded before the wrapped close runs, so it is still recorded
                // if that close throws.
                Disposables.markReleased(this);
                theIterator.close();
            }
        };

        Disposables.markCreated(result);
        return result;
    }

    public static StatementIterator transform(final StatementIterator theIter, final Function<Statement, Statement> theFunction) {

        final StatementIterator result = new StatementIterator() {
            @Override
            public Namespaces namespaces() {
                return theIter.namespaces();
            }

            @Override
            public Statement next() {
                // The function runs lazily, once per element, on each call to next.
                return theFunction.apply(theIter.next());
            }

            @Override
            public boolean hasNext() {
                return theIter.hasNext();
            }

            @Override
            public void close() {
                Disposables.markReleased(this);
                theIter.close();
            }
        };

        Disposables.markCreated(result);
        return result;
    }

    public static StatementIterator withNamespaces(final StatementIterator theIter, final Namespaces theNamespaces) {

        return new StatementIterator() {
            @Override
            public Namespaces namespaces() {
                // A fresh merged namespace set is built on every call from the wrapped iterator's
                // namespaces and the given ones.
                return ImmutableNamespaces.of(theIter.namespaces(), theNamespaces);
            }

            @Override
            public Statement next() {
                return theIter.next();
            }

            @Override
            public boolean hasNext() {
                return theIter.hasNext();
            }

            @Override
            public void close() {
                // The wrapped iterator is closed, but no Disposables release is recorded for this
                // wrapper.
                theIter.close();
            }
        };
    }
}
