/*
 * Pairs a facet with a literal value, stored as AbstractTerm's two children (facet first, value
 * second) with no data object. The getters read those fixed positions.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link FacetRestriction}.
 */
public class FacetRestrictionImpl extends AbstractTerm implements FacetRestriction {

	/**
	 * Both arguments must be non-null, since ImmutableList.of throws NullPointerException
	 * otherwise.
	 */
	public FacetRestrictionImpl(final Facet theFacet, final LiteralValue theValue) {
		super(null, ImmutableList.<Term> of(theFacet, theValue));
	}

	@Override
	public Facet getFacet() {
		return (Facet) getTerm(0);
	}

	/**
	 * Index 1 holds the literal because the constructor places it second.
	 */
	@Override
	public LiteralValue getValue() {
		return (LiteralValue) getTerm(1);
	}

	/**
	 * The unchecked cast returns the visitor's result as the caller-chosen T.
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
