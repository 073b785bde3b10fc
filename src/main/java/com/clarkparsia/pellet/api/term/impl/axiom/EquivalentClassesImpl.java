/*
 * Keeps an immutable, duplicate-free set of class expressions, copied once when constructed.
 * getArgs, iterator, size and contains all answer from that one set. A visitor is called once with
 * the whole axiom rather than once per class expression.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link EquivalentClasses}.
 */
public class EquivalentClassesImpl extends AbstractTerm implements EquivalentClasses {

	public EquivalentClassesImpl(final Iterable<? extends ClassExpression> theArgs) {
		// Duplicates collapse and first-seen order is kept, so A, B, A gives size 2 and iterates A
		// then B.
		super(null, ImmutableSet.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getArgs() {
		return (Set<ClassExpression>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<ClassExpression> iterator() {
		// The cast holds because only ClassExpression elements were ever stored.
		return (Iterator<ClassExpression>) getTerms().iterator();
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
