/*
 * Stores an immutable set of object properties with repeats removed, copied once at construction.
 * getArgs, iterator, size and contains share that one set. Visiting dispatches to the visitor's
 * overload for this axiom only and never to the individual properties.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link DisjointObjectProperties}.
 */
public class DisjointObjectPropertiesImpl extends AbstractTerm implements DisjointObjectProperties {

	public DisjointObjectPropertiesImpl(final Iterable<? extends ObjectProperty> theArgs) {
		// Repeats are dropped here, so r, s, r gives size 2, iterating r then s.
		super(null, ImmutableSet.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<ObjectProperty> getArgs() {
		return (Set<ObjectProperty>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<ObjectProperty> iterator() {
		// The cast holds because every stored element came from an ObjectProperty iterable.
		return (Iterator<ObjectProperty>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

	@Override
	public boolean contains(final Object theTerm) {
		return getTerms().contains(theTerm);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
