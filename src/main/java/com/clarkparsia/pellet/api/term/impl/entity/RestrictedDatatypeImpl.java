/*
 * Models a datatype narrowed by facet restrictions. The base datatype is the first child, and the
 * whole restriction list is wrapped in one TermSetImpl that becomes the second child. The term
 * therefore has exactly two children whatever the number of facets.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.impl.TermSetImpl;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link RestrictedDatatype}.
 */
public class RestrictedDatatypeImpl extends AbstractTerm implements RestrictedDatatype {

	public RestrictedDatatypeImpl(final NamedDatatype theDatatype, final List<FacetRestriction> theRestrictions) {
		// Wrapping the list keeps it as a single term; with no restrictions the second child is an
		// empty TermSetImpl rather than missing.
		super(null, ImmutableList.<Term> of(theDatatype, new TermSetImpl<FacetRestriction>(theRestrictions)));
	}

	@Override
	public NamedDatatype getDatatype() {
		return (NamedDatatype) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FacetRestriction> getRestrictions() {
		// Each call copies the wrapped collection into a fresh ImmutableList, so callers get an
		// unmodifiable list that cannot alter this term.
		return ImmutableList.copyOf((TermSetImpl<FacetRestriction>) getTerm(1));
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
