/*
 * Forwards each axiom-added and axiom-removed event to every registered listener. The listeners
 * are kept in a hash set, so a listener registered twice is notified once, and the order of
 * notification is not fixed.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.kb.AxiomListener;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

public class AxiomListenerCollection implements AxiomListener {

	private Set<AxiomListener> listeners;
	
	public AxiomListenerCollection() {
		listeners = Sets.newHashSet();
	}
	
	public void add(AxiomListener listener) {
		listeners.add( listener );
	}
	
	public void remove(AxiomListener listener) {
		listeners.remove( listener );
	}
	
	@Override
	public void axiomAdded(Axiom ax) {
		// With no listeners registered, the event is simply dropped.
		if (!listeners.isEmpty() ) {
			for (AxiomListener l : listeners) {
				l.axiomAdded( ax );
			}
		}
	}

	@Override
	public void axiomRemoved(Axiom ax) {
		if (!listeners.isEmpty() ) {
			for (AxiomListener l : listeners) {
				l.axiomRemoved( ax );
			}
		}
	}

}
