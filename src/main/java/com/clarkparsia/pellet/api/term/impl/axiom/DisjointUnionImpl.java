/*
 * Pairs a named class with a term set of class expressions. The set is stored as a single child
 * term at position 1 rather than having its members flattened into this axiom. Visiting reaches
 * only this axiom's own overload. To see the members, a visitor must visit the definition set,
 * which, when it is a TermSetImpl, visits each member in turn.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DisjointUnion}.
 */
public class DisjointUnionImpl extends AbstractTerm implements DisjointUnion {

	public DisjointUnionImpl(final NamedClass theNamedClass, final TermSet<ClassExpression> theDefinition) {
		super(null, ImmutableList.<Term> of(theNamedClass, theDefinition));
	}

	@Override
	public NamedClass getNamedClass() {
		// Position 0 is the named class, passed first.
		return (NamedClass) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TermSet<ClassExpression> getDefinition() {
		// The unchecked cast holds because the constructor only accepts a TermSet of
		// ClassExpression at this position. The element type is erased at runtime, so the compiler
		// cannot check it.
		return (TermSet<ClassExpression>) getTerm(1);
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
