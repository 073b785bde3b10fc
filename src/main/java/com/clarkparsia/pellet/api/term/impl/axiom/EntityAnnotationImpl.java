package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link EntityAnnotation}.
 */
public class EntityAnnotationImpl extends AbstractTerm implements EntityAnnotation {

	public EntityAnnotationImpl(final Entity theSubject, final AnnotationProperty theProperty, final Term theObject) {
		super(null, ImmutableList.<Term> of(theSubject, theProperty, theObject));
	}

	@Override
	public Entity getSubject() {
		return (Entity) getTerm(0);
	}

	@Override
	public AnnotationProperty getProperty() {
		return (AnnotationProperty) getTerm(1);
	}

	@Override
	public Term getObject() {
		return (Term) getTerm(2);
	}

	@Override
	public <T> T accept(final TermVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
