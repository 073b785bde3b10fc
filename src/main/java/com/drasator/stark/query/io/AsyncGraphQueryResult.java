/*
 * Turns an RDF stream into a statement result that can be iterated while the parse is still
 * running on another thread. The constructor stores the stream, parser and options, then starts
 * the parse. The parse's handler hands each statement to the batching logic of AsyncQueryResult
 * and records each namespace declaration. The reader thread pulls statements through hasNext and
 * next. It can ask for the namespaces at any time and sees those declared up to that moment.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.query.GraphQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A {@link GraphQueryResult} read from a stream of RDF that is parsed on an executor while the result is
 * being read.
 */
public final class AsyncGraphQueryResult extends AsyncQueryResult<Statement> implements GraphQueryResult {

    /**
     * The parse thread writes these and the reader thread reads them, so every access locks this
     * object.
     */
    private final NamespacesImpl mNamespaces = new NamespacesImpl();

    private final InputStream mStream;

    private final RDFParser mParser;

    private final Options mOptions;

    /**
     * Starts parsing the stream.
     *
     * @param theStream    the RDF
     * @param theParser    the parser of its format
     * @param theOptions   the options of the parser
     * @param theExecutor  where the parse runs
     * @param theBatchSize the number of statements handed over at once
     * @param theCancel    checked while waiting for statements
     * @param theOnEnd     called once when the result ends or is closed, with whether all of it was read
     * @param theOnError   maps a parse failure to the exception thrown to the reader
     */
    public AsyncGraphQueryResult(@Nonnull final InputStream theStream, @Nonnull final RDFParser theParser, @Nonnull final Options theOptions,
                                 @Nonnull final Executor theExecutor, final int theBatchSize, @Nonnull final CancelCheck theCancel,
                                 @Nonnull final Consumer<Boolean> theOnEnd, @Nonnull final Function<? super Exception, ? extends RuntimeException> theOnError) {
        super(theBatchSize, theCancel, theOnEnd, theOnError);
        mStream = theStream;
        mParser = theParser;
        mOptions = theOptions;
        // This must stay the last step, because parse() reads the three fields above on the
        // executor's thread. Starting earlier could let it run before they are assigned.
        start(theExecutor);
    }

    @Override
    protected void parse() throws Exception {
        mParser.parse(mStream, new AbstractRDFHandler() {
            @Override
            public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
                synchronized (mNamespaces) {
                    mNamespaces.add(thePrefix, theIRI);
                }
            }

            @Override
            public void handle(@Nonnull final Statement theStatement) {
                // Once the result is closed, add throws, and the exception leaves through this
                // handler and ends the parse.
                add(theStatement);
            }
        }, mOptions);
    }

    /**
     * The namespaces read so far.
     */
    @Nonnull
    @Override
    public Namespaces namespaces() {
        synchronized (mNamespaces) {
            // Returns a copy, so later declarations from the parse never change a set the caller
            // already holds.
            return new NamespacesImpl(mNamespaces);
        }
    }
}
