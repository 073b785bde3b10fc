/*
 * Binds a named datatype to the datatype that defines it, as an immutable two-term axiom. The
 * getters read the name at position 0 and the definition at position 1, matching the constructor's
 * order. A visitor receives the axiom as a whole.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DatatypeDefinition}.
 */
public class DatatypeDefinitionImpl extends AbstractTerm implements DatatypeDefinition {

	public DatatypeDefinitionImpl(final NamedDatatype theDatatype, final Datatype theDefinition) {
		super(null, ImmutableList.<Term> of(theDatatype, theDefinition));
	}

	@Override
	public NamedDatatype getDatatype() {
		// Position 0 holds the datatype being defined.
		return (NamedDatatype) getTerm(0);
	}

	@Override
	public Datatype getDefinition() {
		// Position 1 holds its definition.
		return (Datatype) getTerm(1);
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
