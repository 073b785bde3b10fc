/*
 * Models one state of a finite-state machine whose outgoing transitions sit in a multimap keyed by
 * symbol, with empty transitions under the null key; each state takes a number from a static
 * counter when created, which setName may overwrite.
 */
package com.clarkparsia.pellet.util.fsm;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

public class State<T>
{
	private static int	next_unused_name	= 0;

	private int						name							= next_unused_name++;

	private Multimap<T, Transition<T>>
			transitions 							= HashMultimap.create();

	public void addTransition(final T symbol, final State<T> state) {
		if( symbol == null || state == null ) {
			throw new NullPointerException();
		}

		final Transition<T> transition = new Transition<T>( symbol, state );
		transitions.put( symbol, transition );
	}

	/**
	 * Empty transition adder
	 */
	public void addTransition(final State<T> state) {
		if( state == null ) {
			throw new NullPointerException();
		}

		final Transition<T> transition = new Transition<T>( state );
		transitions.put( null, transition );
	}

	public boolean removeTransition(final Transition<T> transition) {
		// Removal succeeds only if the transition's getName() equals the key it was stored under
		// and that pair is present.
		return transitions.remove( transition.getName(), transition );
	}

	public Collection<Transition<T>> getTransitions() {
		return transitions.values();
	}

	public State<T> move(T symbol) {
		Collection<Transition<T>> possibleTransitionsOnSymbol = transitions.get( symbol );
		// Several transitions may share a symbol; the one returned is whichever the hash-based
		// collection yields first, null means none, and passing null follows an empty transition.
		return possibleTransitionsOnSymbol.isEmpty() ? null : possibleTransitionsOnSymbol.iterator().next().getTo();
	}

	public int getName() {
		return name;
	}

	public void setName(final int name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return String.valueOf( name );
	}

}
