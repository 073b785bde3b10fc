/*
 * Parses a select-query result stream on a background thread and hands binding sets to the
 * consumer through a bounded queue. The first computeNext starts the parse service; the handler
 * puts each parsed binding set on the queue and puts the shared EOS marker at the end or after a
 * failure. The consumer takes from the queue, rethrows a recorded parse error, and stops at the
 * marker. close stops the service, whose shutdown clears the queue, sets the done flag and closes
 * the input stream, and then waits for it to terminate.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultHandlerException;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.SelectQueryResultParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.util.concurrent.AbstractExecutionThreadService;
import shadow.com.google.common.google.common.util.concurrent.Service;

/**
 * A Binding Set Iterator which parses a result stream on a background service and wraps checked failures in {@link UncheckedIOException}
 */
public final class IOBindingSetIterator extends AbstractIterator<BindingSet> implements BindingSetIterator, PeekingIterator<BindingSet>, CloseableIterator<BindingSet> {

	private static final Logger LOGGER = LoggerFactory.getLogger(IOBindingSetIterator.class);
	
	/**
	 * Set by triggerShutdown; once true, computeNext ends iteration and the handler aborts the
	 * parse on its next binding set.
	 */
	private final AtomicBoolean done = new AtomicBoolean(false);
	
	/**
	 * Holds at most 1000 entries, so the parser thread blocks in put when the consumer falls that
	 * far behind.
	 */
	private final ArrayBlockingQueue<BindingSet> mBindingSetQueue = new ArrayBlockingQueue<>(1000);
	
	private final ParseService mParseService;
	
	private Exception mError;
	
	/**
	 * Compared by reference in computeNext, so an empty binding set produced by the parser is
	 * still returned as data rather than taken as the end.
	 */
	private static final BindingSet EOS = BindingSets.builder().build();
	
	/**
	 * Set once the consumer has reached the end or an error, or close was called; sendEndOfStream
	 * then skips the marker because no consumer will take it.
	 */
	private final AtomicBoolean seenEndFlag = new AtomicBoolean(false);
	
	private final AtomicReference<List<String>> mBindingNames = new AtomicReference<>();
	
	public IOBindingSetIterator(InputStream theStream, QueryResultFormat theFormat) {
		
		mParseService = new ParseService(theStream, theFormat);
		mBindingNames.set(Collections.emptyList());
		
		Disposables.markCreated(this);
	}
	
	@Override
	protected BindingSet computeNext() {
		if (done.get()) {
			seenEndFlag.set(true);
			return endOfData();
		}
        // Starts the parse only on the first call; a service in any state other than NEW is never
        // restarted.
        if (!mParseService.isRunning() && mParseService.state() == Service.State.NEW) {
            mParseService.startAsync();
        }
        try {
            // Blocks until the parser delivers a binding set or the end marker.
            final BindingSet aBindingSet = mBindingSetQueue.take();

            // The parse thread records mError before putting the marker, so the error is checked
            // before the taken value; a RuntimeException is rethrown as is, any other exception is
            // wrapped in an UncheckedIOException.
            if (mError != null) {
    			seenEndFlag.set(true);
                Throwables.propagateIfInstanceOf(mError, RuntimeException.class);
                throw new UncheckedIOException(new IOException(mError));
            }

            if (aBindingSet != EOS) {
                return aBindingSet;
            }
            else {
    			seenEndFlag.set(true);
                return endOfData();
            }

        }
        catch (InterruptedException e) {
			seenEndFlag.set(true);
            throw new UncheckedIOException(new IOException(e));
        }
	}

	@Override
	public void close() {
		Disposables.markReleased(this);
		// Setting the flag first stops the handler from queueing an end marker that nobody will
		// read.
		seenEndFlag.set(true);
		mParseService.stopAsync();
		// Waits until run has returned, so after close no parse thread is still using the stream.
		mParseService.awaitTerminated();
	}

    @Override
    public List<String> variables() {
        return mBindingNames.get();
    }
	
	private class ParseService extends AbstractExecutionThreadService {
		
		private final InputStream mStream;
		private final QueryResultFormat mFormat;

		private ParseService(final InputStream theStream, final QueryResultFormat theFormat) {
			mStream = theStream;
			mFormat = theFormat;
		}

		@Override
		protected String serviceName() {
			return "Drasator.IOBindingSetIteration.ParseService";
		}

		@Override
		protected void run() throws Exception {
			try {
				final SelectQueryResultParser aParser = QueryResultParsers.forSelectFormat(mFormat).get();

				aParser.parse(mStream, new QueueingTupleQueryResultHandler());
			}
            catch (Exception e) {
				// Written on the parse thread and read by the consumer after take; the queue
				// hand-off makes the write visible to that thread.
				mError = e;

                // Unblock the consumer waiting on the queue so it sees the error
                sendEndOfStream();
			}
		}

		@Override
		protected void triggerShutdown() {
			// Clearing the queue frees a parser blocked in put, and the done flag makes its next
			// handle call throw, so run can return.
			mBindingSetQueue.clear();
			done.set(true);
			try {
				mStream.close();
			}
			catch (Exception e) {
				LOGGER.warn("Failed to close input stream from binding set iteration: {}", e.getMessage());
			}
		}
	}
	
	private class QueueingTupleQueryResultHandler implements SelectQueryResultHandler {
		@Override
		public void handle(@Nonnull final BindingSet theBindingSet) {
			// Throwing here aborts the parse; the end marker is offered first for any consumer
			// still waiting on the queue.
			if (done.get()) {
                sendEndOfStream();
				throw new QueryResultHandlerException("Closed");
			}

			try {
			    mBindingSetQueue.put(theBindingSet);
			}
            catch (InterruptedException e) {
			    sendEndOfStream();
				throw new QueryResultHandlerException(e);
			}
		}

		@Override
		public void variables(@Nonnull List<String> theNames) {
		    mBindingNames.set(theNames);
		}

		@Override
		public void start() {    }

        @Override
		public void links(@Nonnull List<String> theList) {        }

        @Override
		public void end() {
			sendEndOfStream();
		}
	}

	/**
	 * Returns without queueing once the consumer has seen the end; otherwise put can block while
	 * the queue is full.
	 */
	private void sendEndOfStream() {
	    try {
            if(seenEndFlag.get()) {
            	return;
            }
			mBindingSetQueue.put(EOS);
        } catch (InterruptedException e1) {
            //Put on the queue should never be interrupted
            //and if it is something bad is happening
            throw new RuntimeException(e1);
        }
	}

}
