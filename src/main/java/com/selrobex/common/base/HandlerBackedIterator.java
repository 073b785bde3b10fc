/*
 * Turns push-style production into a pull iterator across threads. The producer runs once on the
 * executor and pushes through put into a bounded queue; the consumer pulls with hasNext and next,
 * and a private END marker, queued last, ends the stream. A producer failure travels in mError,
 * which is set before END is queued so the consumer finds it on reaching END. close sets mClosed,
 * which both sides check every 100 ms.
 */
package com.selrobex.common.base;

import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.selrobex.common.cancellation.CancelCheck;

/**
 * An iterator over the elements that a producer hands to a handler: the producer runs on the given executor and
 * blocks while the bounded buffer is full. Closing the iterator before the end stops the producer at its next element.
 * An exception of the producer is thrown by the iterator.
 */
public class HandlerBackedIterator<T> implements CloseableIterator<T> {

    /**
     * A private object, so no element handed over by the producer can be mistaken for the end.
     */
    private static final Object END = new Object();

    private final BlockingQueue<Object> mQueue;

    private final CancelCheck mCancelCheck;

    private volatile boolean mClosed = false;

    private volatile Throwable mError = null;

    /**
     * Holds one element taken from the queue but not yet returned by next; null means nothing is
     * buffered.
     */
    private Object mNext = null;

    public HandlerBackedIterator(final Consumer<Consumer<T>> theProducer, final Executor theExecutor,
                                 final CancelCheck theCancelCheck, final int theBufferSize) {
        // ArrayBlockingQueue rejects a capacity below 1, so a zero or negative size is raised to
        // 1.
        mQueue = new ArrayBlockingQueue<>(Math.max(1, theBufferSize));
        mCancelCheck = theCancelCheck == null ? CancelCheck.DUMMY : theCancelCheck;
        theExecutor.execute(() -> {
            try {
                theProducer.accept(this::put);
            }
            catch (Throwable e) {
                // After close, a failure of the producer, such as the CancellationException thrown
                // by put, is not recorded.
                if (!mClosed) {
                    mError = e;
                }
            }
            finally {
                put(END);
            }
        });
    }

    private void put(final Object theElement) {
        try {
            // Timed offers let a producer blocked on a full queue notice close within about 100
            // ms; the END marker is then dropped quietly so the finally block does not throw.
            while (!mQueue.offer(theElement, 100, TimeUnit.MILLISECONDS)) {
                if (mClosed) {
                    if (theElement == END) {
                        return;
                    }
                    throw new CancellationException("The iteration was closed");
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted");
        }
    }

    @Override
    public boolean hasNext() {
        while (mNext == null) {
            if (mClosed) {
                return false;
            }
            // Checked between polls so a cancelled consumer stops even while the producer is slow
            // to deliver.
            mCancelCheck.check();
            try {
                mNext = mQueue.poll(100, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Interrupted");
            }
        }
        // mNext stays END once the end is reached, so later calls return false at once; the error
        // is cleared first so it is thrown only once.
        if (mNext == END) {
            if (mError != null) {
                final Throwable aError = mError;
                mError = null;
                if (aError instanceof RuntimeException) {
                    throw (RuntimeException) aError;
                }
                if (aError instanceof Error) {
                    throw (Error) aError;
                }
                throw new RuntimeException(aError);
            }
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final T aResult = (T) mNext;
        mNext = null;
        return aResult;
    }

    @Override
    public void close() {
        mClosed = true;
        // Buffered elements are dropped, and hasNext returns false from now on because mClosed is
        // checked before polling.
        mQueue.clear();
    }
}
