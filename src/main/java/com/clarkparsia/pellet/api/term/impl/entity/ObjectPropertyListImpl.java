/*
 * Stores an ordered sequence of object properties as an ImmutableList of children with no data. It
 * is exposed as a List, an iterator, a size and a membership test. Because a list is used rather
 * than a set, order matters and repeats are kept.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectPropertyList}.
 */
public class ObjectPropertyListImpl extends AbstractTerm implements ObjectPropertyList {

	public ObjectPropertyListImpl(final Iterable<? extends ObjectProperty> theArgs) {
		// Properties p, q, p stay as three entries in that order, so size returns 3; a null
		// element makes copyOf throw.
		super(null, ImmutableList.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ObjectProperty> getArgs() {
		// The cast matches the ImmutableList built in the constructor.
		return (List<ObjectProperty>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<ObjectProperty> iterator() {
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
