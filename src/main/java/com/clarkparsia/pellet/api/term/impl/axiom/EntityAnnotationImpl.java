/*
 * Records an annotation on an entity as a subject, property and value, held in an immutable
 * three-term list. The getters read fixed positions, so the constructor's argument order fixes
 * what each one returns. Visiting passes the whole annotation to the visitor's overload for this
 * type.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link EntityAnnotation}.
 */
public class EntityAnnotationImpl extends AbstractTerm implements EntityAnnotation {

	public EntityAnnotationImpl(final AnnotationEntity theSubject, final AnnotationProperty theProperty, final AnnotationValue theObject) {
		super(null, ImmutableList.<Term> of(theSubject, theProperty, theObject));
	}

	@Override
	public AnnotationEntity getSubject() {
		// Position 0 holds the annotated entity.
		return (AnnotationEntity) getTerm(0);
	}

	@Override
	public AnnotationProperty getProperty() {
		// Position 1 holds the annotation property.
		return (AnnotationProperty) getTerm(1);
	}

	@Override
	public AnnotationValue getObject() {
		// Position 2 holds the annotation value.
		return (AnnotationValue) getTerm(2);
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
