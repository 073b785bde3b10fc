/*
 * Maps formats to the select and ask parsers that ServiceLoader finds at class loading, and offers
 * two ways to read results. The readSelect and readBoolean methods parse the whole input on the
 * calling thread before they return. readSelectAsync instead builds an AsyncSelectQueryResult
 * whose parse runs on the given executor while the caller iterates. In every case the parser is
 * looked up first, so an unsupported format fails with IllegalArgumentException before anything is
 * read.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.SelectQueryResultHandlerImpl;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The registry of the parsers of query results, registered with {@link ServiceLoader}, and shortcuts to
 * read results.
 */
public final class QueryResultParsers {

    /**
     * Keyed by format equality, that is, by IRI. The static block fills it once, and after that it
     * is only read.
     */
    private static final Map<QueryResultFormat, SelectQueryResultParser> SELECT_PARSERS = new ConcurrentHashMap<>();

    private static final Map<QueryResultFormat, BooleanQueryResultParser> BOOLEAN_PARSERS = new ConcurrentHashMap<>();

    static {
        // Uses this class's loader. putIfAbsent keeps the first parser found for a format, so a
        // later provider for an equal format is ignored.
        for (SelectQueryResultParser aParser : ServiceLoader.load(SelectQueryResultParser.class, QueryResultParsers.class.getClassLoader())) {
            SELECT_PARSERS.putIfAbsent(aParser.format(), aParser);
        }
        for (BooleanQueryResultParser aParser : ServiceLoader.load(BooleanQueryResultParser.class, QueryResultParsers.class.getClassLoader())) {
            BOOLEAN_PARSERS.putIfAbsent(aParser.format(), aParser);
        }
    }

    private QueryResultParsers() {
        throw new AssertionError();
    }

    @Nonnull
    public static Optional<SelectQueryResultParser> forSelectFormat(final QueryResultFormat theFormat) {
        // ConcurrentHashMap.get throws on a null key, so a null format is answered with an empty
        // Optional here instead of an exception.
        return theFormat == null ? Optional.empty() : Optional.ofNullable(SELECT_PARSERS.get(theFormat));
    }

    @Nonnull
    public static Optional<BooleanQueryResultParser> forBooleanFormat(final QueryResultFormat theFormat) {
        return theFormat == null ? Optional.empty() : Optional.ofNullable(BOOLEAN_PARSERS.get(theFormat));
    }

    /**
     * Reads the results of a select query.
     *
     * @throws IllegalArgumentException if the format has no parser
     * @throws InvalidQueryResults      if the results are malformed
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final InputStream theStream, final QueryResultFormat theFormat) throws IOException {
        final SelectQueryResultParser aParser = forSelectFormat(theFormat).orElseThrow(() -> new IllegalArgumentException("No parser for format " + theFormat));
        final SelectQueryResultHandlerImpl aHandler = new SelectQueryResultHandlerImpl();
        // The parse runs to its end here, before the handler's result is taken.
        aParser.parse(theStream, aHandler, Options.empty());
        return aHandler.result();
    }

    /**
     * Reads the results of a select query from the file, of the format its name gives.
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final Path theFile) throws IOException {
        // The format comes from the file name, looked up among the select formats only. A file of
        // an ask format or a registered format is therefore rejected.
        final QueryResultFormat aFormat = QueryResultFormats.selectFormats().forFile(theFile)
                                                            .orElseThrow(() -> new IllegalArgumentException("Unknown result format of file " + theFile));
        // Closing the stream on exit is fine, because readSelect has finished parsing it by then.
        try (InputStream aStream = new BufferedInputStream(Files.newInputStream(theFile))) {
            return readSelect(aStream, aFormat);
        }
    }

    /**
     * Reads the result of an ask query.
     *
     * @throws IllegalArgumentException if the format has no parser
     * @throws InvalidQueryResults      if the result is malformed or missing
     */
    public static boolean readBoolean(@Nonnull final InputStream theStream, final QueryResultFormat theFormat) throws IOException {
        final BooleanQueryResultParser aParser = forBooleanFormat(theFormat).orElseThrow(() -> new IllegalArgumentException("No parser for format " + theFormat));
        final AtomicReference<Boolean> aResult = new AtomicReference<>();
        // The handler is a method reference that stores the value. If the parser reports more than
        // once, the last value wins.
        aParser.parse(theStream, aResult::set, Options.empty());
        // A parse that ends without reporting any value is treated as malformed input.
        if (aResult.get() == null) {
            throw new InvalidQueryResults("No boolean result found");
        }
        return aResult.get();
    }

    /**
     * Reads the results of a select query while they are parsed on the executor.
     *
     * @param theStream    the results
     * @param theExecutor  where the parse runs
     * @param theFormat    the format of the results
     * @param theBatchSize the number of solutions handed over at once
     * @param theCancel    checked while waiting for solutions
     * @param theOnEnd     called once when the result ends or is closed, with whether all of it was read
     * @param theOnError   maps a parse failure to the exception thrown to the reader
     * @throws IllegalArgumentException if the format has no parser
     */
    @Nonnull
    public static SelectQueryResult readSelectAsync(@Nonnull final InputStream theStream, @Nonnull final Executor theExecutor,
                                                    @Nonnull final QueryResultFormat theFormat, final int theBatchSize,
                                                    @Nonnull final CancelCheck theCancel, @Nonnull final Consumer<Boolean> theOnEnd,
                                                    @Nonnull final Function<? super Exception, ? extends RuntimeException> theOnError) {
        // Looked up before the result is made, so an unknown format throws before any work goes to
        // the executor.
        final SelectQueryResultParser aParser = forSelectFormat(theFormat).orElseThrow(() -> new IllegalArgumentException("No parser for format " + theFormat));
        return new AsyncSelectQueryResult(theStream, aParser, theExecutor, theBatchSize, theCancel, theOnEnd, theOnError);
    }

    /**
     * A select result parsed on an executor; its variables are known when the parse has read them.
     */
    private static final class AsyncSelectQueryResult extends AsyncQueryResult<BindingSet> implements SelectQueryResult {

        private final InputStream mStream;

        private final SelectQueryResultParser mParser;

        /**
         * Guards mVariables and carries the wait and notifyAll calls between the parse thread and
         * callers of variables().
         */
        private final Object mLock = new Object();

        /**
         * Stays null until the parse reports the variables. Once set, it never changes.
         */
        private List<String> mVariables;

        private AsyncSelectQueryResult(final InputStream theStream, final SelectQueryResultParser theParser, final Executor theExecutor,
                                       final int theBatchSize, final CancelCheck theCancel, final Consumer<Boolean> theOnEnd,
                                       final Function<? super Exception, ? extends RuntimeException> theOnError) {
            super(theBatchSize, theCancel, theOnEnd, theOnError);
            mStream = theStream;
            mParser = theParser;
            start(theExecutor);
        }

        @Override
        protected void parse() throws Exception {
            try {
                // Only the variables and the solutions are used, so start, end and links are
                // ignored.
                mParser.parse(mStream, new com.drasator.stark.query.SelectQueryResultHandler() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void end() {
                    }

                    @Override
                    public void variables(@Nonnull final List<String> theVars) {
                        setVariables(theVars);
                    }

                    @Override
                    public void links(@Nonnull final List<String> theLinks) {
                    }

                    @Override
                    public void handle(@Nonnull final BindingSet theBindings) {
                        add(theBindings);
                    }
                }, Options.empty());
            }
            finally {
                // Runs even when the parse fails or never reports variables, so a caller waiting
                // in variables() gets an empty list instead of waiting forever. If the variables
                // were already set, this does nothing.
                setVariables(ImmutableList.of());
            }
        }

        private void setVariables(final List<String> theVars) {
            synchronized (mLock) {
                if (mVariables == null) {
                    mVariables = ImmutableList.copyOf(theVars);
                    // Wakes callers blocked in variables().
                    mLock.notifyAll();
                }
            }
        }

        /**
         * The variables; waits until the parse has read them.
         */
        @Nonnull
        @Override
        public List<String> variables() {
            synchronized (mLock) {
                while (mVariables == null) {
                    try {
                        // Waits at most 100 ms per round and then checks again, so a missed
                        // notification only delays the caller.
                        mLock.wait(100);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupted caller gets an empty list, with its interrupt flag
                        // restored.
                        return ImmutableList.of();
                    }
                }
                return mVariables;
            }
        }
    }
}
