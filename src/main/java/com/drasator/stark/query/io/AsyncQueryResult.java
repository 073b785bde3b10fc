/*
 * Connects a producer thread running parse() to a consumer thread that iterates the result,
 * through a bounded queue of element batches. The parse thread collects elements in mBatch and
 * pushes each full batch with flush. After parse() returns or fails, it pushes the END marker. The
 * reader drains one batch at a time into mCurrent. Both sides wait with 100 ms timeouts, so
 * closing, cancelling and interruption are noticed while either side is blocked. A subclass must
 * call start once, after its own fields are set.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.query.QueryResult;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A query result whose elements are produced by a parse running on an executor, handed over in batches.
 * When the parse ends or the result is closed, the end callback is called once with whether all the
 * elements were read; a parse failure is thrown to the reader, mapped by the error function.
 *
 * @param <T> the type of the elements
 */
abstract class AsyncQueryResult<T> implements QueryResult<T> {

    /**
     * hasNext compares this by identity. Real batches are never empty, because flush skips empty
     * ones.
     */
    private static final List<Object> END = Collections.emptyList();

    /**
     * At most four batches wait here. With a batch size of 100, the parse gets at most 400
     * elements, plus the batch it is filling, ahead of the reader before it blocks.
     */
    private final BlockingQueue<List<T>> mQueue = new ArrayBlockingQueue<>(4);

    private final int mBatchSize;

    private final CancelCheck mCancelCheck;

    private final Consumer<Boolean> mOnEnd;

    private final Function<? super Exception, ? extends RuntimeException> mOnError;

    /**
     * Only the parse thread touches this.
     */
    private List<T> mBatch = new ArrayList<>();

    /**
     * Only the reader thread touches this.
     */
    private Iterator<T> mCurrent = Collections.emptyIterator();

    /**
     * The parse thread sets this before it offers END, so the reader sees it once END arrives.
     */
    private volatile Exception mError;

    private volatile boolean mClosed = false;

    private boolean mEnded = false;

    private boolean mReportedEnd = false;

    AsyncQueryResult(final int theBatchSize, final CancelCheck theCancelCheck, final Consumer<Boolean> theOnEnd,
                     final Function<? super Exception, ? extends RuntimeException> theOnError) {
        // A batch size of zero or below becomes 1, so every element is handed over on its own.
        mBatchSize = Math.max(1, theBatchSize);
        mCancelCheck = theCancelCheck;
        mOnEnd = theOnEnd;
        mOnError = theOnError;
    }

    /**
     * Runs the parse, which reports its elements with {@link #add(Object)}.
     */
    protected abstract void parse() throws Exception;

    /**
     * Starts the parse on the executor.
     */
    protected final void start(final Executor theExecutor) {
        theExecutor.execute(() -> {
            try {
                parse();
                flush();
            }
            catch (Exception e) {
                // A failure after close is dropped, because nobody will read it. This includes the
                // "Closed" exception from add.
                if (!mClosed) {
                    mError = e;
                }
            }
            finally {
                // Clears the interrupt flag so the timed offer of END does not fail at once, then
                // restores it afterwards.
                final boolean aInterrupted = Thread.interrupted();
                offer(endMark());
                if (aInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<T> endMark() {
        return (List<T>) END;
    }

    /**
     * Hands an element to the reader.
     *
     * @throws QueryResultHandlerException if the result was closed, which stops the parse
     */
    protected final void add(final T theElement) {
        // Stops the parse as soon as the reader has closed the result, rather than filling batches
        // nobody will read.
        if (mClosed) {
            throw new QueryResultHandlerException("Closed");
        }
        mBatch.add(theElement);
        if (mBatch.size() >= mBatchSize) {
            flush();
        }
    }

    private void flush() {
        if (!mBatch.isEmpty()) {
            final List<T> aBatch = mBatch;
            mBatch = new ArrayList<>();
            // offer returns false only when the result was closed or the thread was interrupted.
            if (!offer(aBatch)) {
                throw new QueryResultHandlerException("Closed");
            }
        }
    }

    private boolean offer(final List<T> theBatch) {
        try {
            // Retries every 100 ms until there is room in the queue or the result is closed.
            while (!mClosed) {
                if (mQueue.offer(theBatch, 100, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            }
            return false;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean hasNext() {
        // Loops because a poll can time out empty. Each round checks end, close and the cancel
        // check again.
        while (!mCurrent.hasNext()) {
            if (mEnded || mClosed) {
                return false;
            }
            // Runs on every 100 ms round, so a cancellation is noticed while the parse is slow to
            // produce.
            mCancelCheck.check();
            final List<T> aBatch;
            try {
                aBatch = mQueue.poll(100, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw mOnError.apply(e);
            }
            if (aBatch == null) {
                continue;
            }
            if (aBatch == END) {
                mEnded = true;
                // Reports a complete result only when the parse ended without error. The end
                // callback runs before the error is thrown, so it is called even when reading
                // fails.
                reportEnd(mError == null);
                if (mError != null) {
                    throw mOnError.apply(mError);
                }
                return false;
            }
            mCurrent = aBatch.iterator();
        }
        return true;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mCurrent.next();
    }

    @Override
    public void close() {
        if (!mClosed) {
            mClosed = true;
            mQueue.clear();
            // Closing before END reports an incomplete result. For example, closing after 3 of 10
            // batches calls the end callback with false. Closing after END changes nothing,
            // because the end was already reported.
            reportEnd(mEnded && mError == null);
        }
    }

    private void reportEnd(final boolean theComplete) {
        if (!mReportedEnd) {
            mReportedEnd = true;
            mOnEnd.accept(theComplete);
        }
    }
}
