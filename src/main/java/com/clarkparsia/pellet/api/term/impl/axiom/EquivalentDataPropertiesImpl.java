/*
 * Stores an immutable set of data properties with repeats removed, built from the constructor's
 * iterable. Iteration, size and membership all read that single set. Visiting dispatches once on
 * the axiom as a whole, not on each property.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link EquivalentDataProperties}.
 */
public class EquivalentDataPropertiesImpl extends AbstractTerm implements EquivalentDataProperties {

	public EquivalentDataPropertiesImpl(final Iterable<? extends DataProperty> theArgs) {
		// A property given twice is kept once, so p, q, p yields size 2.
		super(null, ImmutableSet.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<DataProperty> getArgs() {
		return (Set<DataProperty>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<DataProperty> iterator() {
		// The cast holds because every element was supplied as a DataProperty.
		return (Iterator<DataProperty>) getTerms().iterator();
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
