/*
 * Pairs an annotation property with a class expression as an immutable two-term axiom. The getters
 * read the pair back by position, so their indices must match the order in which the constructor
 * lists the terms. Visiting dispatches on the axiom as a whole, not on its parts.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link AnnotationPropertyDomain}.
 */
public class AnnotationPropertyDomainImpl extends AbstractTerm implements AnnotationPropertyDomain {

	public AnnotationPropertyDomainImpl(final AnnotationProperty theProperty, final ClassExpression theDomain) {
		super(null, ImmutableList.<Term> of(theProperty, theDomain));
	}

	@Override
	public AnnotationProperty getProperty() {
		// Index 0 is the property, because the constructor passes it first.
		return (AnnotationProperty) getTerm(0);
	}

	@Override
	public ClassExpression getDomain() {
		// Index 1 is the domain, the second term given to the super constructor.
		return (ClassExpression) getTerm(1);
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
