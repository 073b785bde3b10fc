/*
 * Wraps one named entity as an immutable one-term declaration axiom. The getter reads position 0,
 * and visiting reaches the visitor's overload for this type, not the entity's.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Declaration}.
 */
public class DeclarationImpl extends AbstractTerm implements Declaration {

	public DeclarationImpl(final NamedEntity theEntity) {
		super(null, ImmutableList.<Term> of(theEntity));
	}

	@Override
	public NamedEntity getEntity() {
		// The cast holds because the constructor stores only a NamedEntity at this position.
		return (NamedEntity) getTerm(0);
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
