/*
 * Holds an optional symbol and a target state. Equality and hashing pair the symbol's equals with
 * the target's identity, so transitions can sit in hash sets per state.
 */
package com.clarkparsia.pellet.util.fsm;

import java.util.Objects;

/**
 * A transition of a finite state automaton to a state, on a symbol or, for an empty transition, on none.
 */
public class Transition<T> {

	private final T mName;

	private final State<T> mTo;

	/**
	 * A transition on the symbol.
	 */
	public Transition(final T theName, final State<T> theTo) {
		mName = theName;
		mTo = theTo;
	}

	/**
	 * An empty transition.
	 */
	public Transition(final State<T> theTo) {
		// A null symbol is what marks an empty transition, so the symbol constructor given null
		// also makes one.
		this(null, theTo);
	}

	/**
	 * The symbol, or null for an empty transition.
	 */
	public T getName() {
		return mName;
	}

	public State<T> getTo() {
		return mTo;
	}

	public boolean isEpsilon() {
		return mName == null;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (!(theObject instanceof Transition)) {
			return false;
		}
		final Transition<?> aOther = (Transition<?>) theObject;
		// Targets compare by identity, not by equals. Two transitions on equal symbols to distinct
		// but equal states are different.
		return Objects.equals(mName, aOther.mName) && mTo == aOther.mTo;
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the == test on the target.
		return Objects.hash(mName, System.identityHashCode(mTo));
	}

	@Override
	public String toString() {
		return (mName == null ? "-" : mName.toString()) + "->" + mTo;
	}
}
