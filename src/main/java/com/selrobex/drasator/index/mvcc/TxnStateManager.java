/*
 * Tracks where a connection's transaction stands and guards each step. Every mark method moves the
 * state, under the object's lock, only from the states it lists, and throws IllegalStateException
 * otherwise. A normal cycle runs markBeginning, markActive, markPreparing, markPrepared,
 * markCommitting and markTerminated, back to IDLE. The abort methods step back after a failed
 * begin, prepare or termination, and closing leads to CLOSED.
 */
package com.selrobex.drasator.index.mvcc;

import java.util.EnumSet;
import java.util.Set;

/**
 * The life cycle of the transactions of a connection. Each step is marked here first; a step that is not allowed
 * in the current state throws {@link IllegalStateException}, and {@link #markBeginning()} and
 * {@link #markPreparing()} answer {@code false} when the step was already done (a transaction is open, or prepared).
 */
final class TxnStateManager {

	enum State {
		IDLE,
		BEGINNING,
		ACTIVE,
		PREPARING,
		PREPARED,
		COMMITTING,
		ROLLING_BACK,
		CLOSING,
		CLOSED
	}

	/**
	 * BEGINNING is not counted, so a connection that is still opening its transaction reports that
	 * it is in none.
	 */
	private static final Set<State> IN_TRANSACTION = EnumSet.of(State.ACTIVE, State.PREPARING, State.PREPARED, State.COMMITTING, State.ROLLING_BACK);

	private State mState = State.IDLE;

	synchronized State currentState() {
		return mState;
	}

	synchronized boolean isInTransaction() {
		return IN_TRANSACTION.contains(mState);
	}

	/**
	 * @return {@code false} if a transaction is already open
	 */
	synchronized boolean markBeginning() {
		// An open transaction answers false instead of throwing; any state other than IDLE, for
		// example PREPARING, throws.
		if (mState == State.ACTIVE || mState == State.PREPARED) {
			return false;
		}
		move(State.BEGINNING, State.IDLE);
		return true;
	}

	synchronized void abortBegin() {
		move(State.IDLE, State.BEGINNING);
	}

	synchronized void markActive() {
		move(State.ACTIVE, State.BEGINNING);
	}

	/**
	 * @return {@code false} if the transaction is already prepared
	 */
	synchronized boolean markPreparing() {
		if (mState == State.PREPARED) {
			return false;
		}
		move(State.PREPARING, State.ACTIVE);
		return true;
	}

	synchronized void abortPrepare() {
		move(State.ACTIVE, State.PREPARING);
	}

	synchronized void markPrepared() {
		move(State.PREPARED, State.PREPARING);
	}

	synchronized void markCommitting() {
		move(State.COMMITTING, State.PREPARED);
	}

	/**
	 * A rollback is allowed whether or not a transaction is open
	 */
	synchronized void markRollingBack() {
		// IDLE is allowed too, so a rollback with nothing open still reaches ROLLING_BACK, and
		// markTerminated then returns it to IDLE.
		move(State.ROLLING_BACK, State.IDLE, State.ACTIVE, State.PREPARING, State.PREPARED);
	}

	/**
	 * A commit or rollback failed; the transaction is over all the same
	 */
	synchronized void abortTerminate() {
		move(State.IDLE, State.COMMITTING, State.ROLLING_BACK);
	}

	synchronized void markTerminated() {
		move(State.IDLE, State.COMMITTING, State.ROLLING_BACK);
	}

	/**
	 * Allowed from any state but CLOSED, even in the middle of a transaction.
	 */
	synchronized void markClosing() {
		if (mState == State.CLOSED) {
			throw new IllegalStateException("The connection is closed");
		}
		mState = State.CLOSING;
	}

	synchronized void markClosed() {
		move(State.CLOSED, State.CLOSING);
	}

	private void move(final State theNext, final State... theAllowed) {
		for (State aAllowed : theAllowed) {
			if (mState == aAllowed) {
				mState = theNext;
				return;
			}
		}
		// For example, markCommitting while IDLE gives "Cannot move from IDLE to COMMITTING: no
		// transaction is open".
		throw new IllegalStateException("Cannot move from " + mState + " to " + theNext + (mState == State.IDLE ? ": no transaction is open" : ""));
	}
}
