/*
 * Couples a fixed-capacity ArrayBlockingQueue, which makes producers block when it is full, with a
 * lock and condition that gate consumers. take polls only under the lock while not paused, and
 * waits on the condition otherwise. Producers signal the condition after each insert, and resume
 * signals it after clearing the pause flag, so waiting consumers recheck both conditions.
 */
package com.selrobex.common.collect;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

/**
 * A blocking queue of bounded capacity between producers and consumers, whose consumers can be paused: while paused,
 * {@link #take()} waits (and the producers wait once the buffer is full).
 */
public final class BoundedBuffer<T> {

    private final BlockingQueue<T> mQueue;

    private final ReentrantLock mLock = new ReentrantLock();

    private final Condition mResumed = mLock.newCondition();

    /**
     * Read and written only while holding mLock.
     */
    private boolean mPaused = false;

    public BoundedBuffer(final int theCapacity) {
        mQueue = new ArrayBlockingQueue<>(theCapacity);
    }

    /**
     * Adds the element, waiting for room.
     */
    public void put(final T theElement) throws InterruptedException {
        mQueue.put(theElement);
        // The insert happens outside the lock; the signal that follows wakes any consumer waiting
        // for an element.
        signalAdded();
    }

    /**
     * Adds the element, waiting for room even if interrupted (the interrupt is kept).
     */
    public void putUninterruptibly(final T theElement) {
        Uninterruptibles.putUninterruptibly(mQueue, theElement);
        signalAdded();
    }

    private void signalAdded() {
        // A consumer holds the lock from its empty poll until await releases it, so taking the
        // lock here means the signal is sent only once that consumer is waiting, and no wake-up is
        // lost.
        mLock.lock();
        try {
            mResumed.signalAll();
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the next element, waiting for one, and while the buffer is paused.
     */
    public T take() throws InterruptedException {
        mLock.lockInterruptibly();
        try {
            T anElement;
            // While paused, poll is not called, so no element is removed; the loop also absorbs
            // spurious wake-ups.
            while (mPaused || (anElement = mQueue.poll()) == null) {
                mResumed.await();
            }
            return anElement;
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Makes the consumers wait until {@link #resume()}.
     */
    public void pause() {
        mLock.lock();
        try {
            // No signal is needed here: consumers see the flag on their next loop test.
            mPaused = true;
        }
        finally {
            mLock.unlock();
        }
    }

    public void resume() {
        mLock.lock();
        try {
            mPaused = false;
            // Wakes all waiting consumers; each rechecks the flag and polls, and those that find
            // no element wait again.
            mResumed.signalAll();
        }
        finally {
            mLock.unlock();
        }
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}
