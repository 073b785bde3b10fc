/*
 * A facet identified only by its name, which is kept as the AbstractTerm data with an empty child
 * list.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Facet}.
 */
public class FacetImpl extends AbstractTerm implements Facet {

	public FacetImpl(final String theName) {
		super(theName, ImmutableList.<Term> of());
	}

	/**
	 * Returns the constructor's String by casting the stored data.
	 */
	@Override
	public String getName() {
		return (String) getData();
	}

	/**
	 * Prints the bare name, with no variable prefix.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Dispatches to the visitor using the Facet static type of this.
	 */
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
