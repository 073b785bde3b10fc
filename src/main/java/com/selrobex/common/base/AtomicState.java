package com.selrobex.common.base;

import com.selrobex.common.primitives.ArrayUtil;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A simple class which provides a convenient way of protecting some action from concurrency.</p>
 * 
 * <p>A simple example of how this might be used is some class which has a <code>open()</code> and a <code>close()</code> method.  At any
 * one time, the object is in some state, so we might have something like the following:</p>
 *   
 * <pre>
 * class ObjectWithOpenAndClose {
 *  private AtomicState<State> mState;
 *  
 *  public ObjectWithOpenAndClose() {
 *   mState = AtomicState.newState(State.Closed);
 *  }
 * 
 *  public void open() {
 *   State aPrevious = mState.beginTransitionFrom(State.Closed);
 *   try {
 *     // do open
 *     mState.endTransition(State.Open);
 *   } catch(Exception e) {
 *     mState.endTransition(aPrevious);
 *     throw e;
 *   }
 *  }
 * 
 *  public void close() {
 *   mState.beginTransitionFrom(State.Open);
 *   try {
 *     // do close
 *     mState.endTransition(State.Closed);
 *   } catch(Exception e) {
 *     mState.endTransition(State.Open); // we could try to restore the previous state, but since this is a close operation, upon error we do not know if we are closed or not
 *     throw e;
 *   }
 *  }
 * }
 * </pre>
 * 
 * <p>This class is a more abstract/generic way of writing the pattern shown above.</p>
 * 
 */
public class AtomicState<S extends Enum<S>> {

    public static <S extends Enum<S>> AtomicState<S> newState(S theInitState) {
        return new AtomicState<>(theInitState);
    }

    /**
     * Advisory only. It is cleared whenever a transition begins or ends.
     */
    private final AtomicBoolean mCancelFlag = new AtomicBoolean(false);

    /**
     * Reentrant, so the owning thread may begin again while already in a transition. Every begin
     * needs its own end to release the hold.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Volatile so that get() and checkState() can read the state without the lock.
     */
    private volatile S mState;

    public AtomicState(S theInitState) {
        Preconditions.checkNotNull(theInitState, "Initial state cannot be null");
        mState = theInitState;
    }

    /**
     * <p>Acquire a lock on the state and check that it is indeed in one of <code>theStates</code>. If <code>theStates</code> is empty, then no
     * initial state check is performed and the current state is returned.</p>
     * 
     * <p><em>
     * This call <strong>must</strong> be followed by a call to {@link #endTransition(Enum)} or one of its overloads, else the lock will not be released.
     * <strong>Any further attempts to acquire the lock from other threads will block forever!</strong></em></p>
     * 
     * @param theStates the possible initial states
     * @return the current state
     * @throws java.lang.IllegalStateException if the current state is not one of <code>theStates</code>.
     * @see IllegalStateException
     * @see #tryBeginTransition(Enum[])
     */
    public S beginTransitionFrom(S... theStates) {
        // The lock is taken before reading the state, so the state cannot change between the check
        // and the transition.
        mLock.lock();
        try {
            S aState = mState;
            int aLength = theStates.length;

            // An empty theStates accepts any current state.
            boolean aNotFound = aLength > 0 && ArrayUtil.sequentialSearch(theStates, aLength, aState) < 0;

            if(aNotFound) {
                throw new IllegalStateException("Unexpected state: " + aState);
            } else {
                mCancelFlag.set(false);
                return aState;
            }

        } catch (RuntimeException e) {
            // On a failed check the lock is released before rethrowing. A caller whose begin
            // throws must not call endTransition.
            mLock.unlock();
            throw e;
        }
    }

    /**
     * Acquire a lock if the current state is one of <code>thePossibleInitialStates</code>, or return <code>null</code>.  If
     * <code>thePossibleInitialStates</code> is empty, the lock is acquired and the current state is returned.
     */
    public S tryBeginTransition(S... thePossibleInitialStates) {
        // Returns null only after releasing the lock. A non-null result means the caller holds the
        // lock and must end the transition.
        mLock.lock();

        S aState = mState;
        int aLength = thePossibleInitialStates.length;

        boolean aNotFound = aLength > 0 && ArrayUtil.sequentialSearch(thePossibleInitialStates, aLength, aState) < 0;

        if(aNotFound) {
            mLock.unlock();
            return null;
        } else {
            mCancelFlag.set(false);
            return aState;
        }
    }

    public void endTransition(S theFinalState) {
        set(theFinalState);
        endTransition();
    }

    public void endTransition() {
        // Unlocking from a thread that does not hold the lock throws IllegalMonitorStateException.
        // The cancel flag is then left as it was.
        mLock.unlock();
        mCancelFlag.set(false);
    }

    public void transitionTo(S theFinalState, S... theInitialStates) {
        // Called outside the try. If it throws, the lock is already released and the finally must
        // not unlock again.
        beginTransitionFrom(theInitialStates);
        try {
            set(theFinalState);
        } finally {
            endTransition();
        }
    }

    public void cancelTransition() {
        // Only sets a flag that a transitioning thread may poll. It aborts nothing and needs no
        // lock.
        mCancelFlag.set(true);
    }

    public boolean isTransitionCanceled() {
        return mCancelFlag.get();
    }

    /**
     * Get the current state
     */
    public S get() {
        return mState;
    }

    /**
     * Set the new state, need to have previously called {@link #beginTransitionFrom}
     */
    public void set(S theState) {
        // Requires the calling thread to hold the lock taken by a begin call.
        Preconditions.checkState(mLock.isHeldByCurrentThread(), "Cannot set state to %s, did not start a transition", theState);
        mState = theState;
    }

    /**
     * Check that the current state is <code>theState</code> without taking the lock.
     * @param theState the state to check
     */
    public void checkState(S theState) {
        // Reads without the lock, so it can observe a state set partway through another thread's
        // transition.
        Preconditions.checkState(theState == mState, "Invalid state, expected: %s but got: %s", theState, mState);
    }

    /**
     * Check that the current state is one of <code>theStates</code> without taking the lock.
     * @param theStates the states to check
     */
    public void checkState(Collection<S> theStates) {
        Preconditions.checkState(theStates.contains(mState), "Invalid state, expected: %s but got: %s", theStates, mState);
    }

    /**
     * Checks that the current state is <i>not</i> <code>theState</code>.
     * @param theState the state to check
     */
    public void checkStateNot(S theState) {
        Preconditions.checkState(theState != mState, "Invalid state: %s", theState);
    }

    /**
     * Returns <code>true</code> if some thread has begun a transition which has not ended yet.
     */
    public boolean isInTransition() {
        // True for a lock held by any thread, including the caller.
        return mLock.isLocked();
    }

}
