/*
 * Existential object restriction; it narrows the inherited getters to an object property and a
 * class-expression qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object some term of the OWL 2 structural model.
 */
public interface ObjectSome extends ObjectQualifiedRestriction, SomeRestriction<ObjectProperty, ClassExpression> {

	ObjectProperty getProperty();

	ClassExpression getQualification();
}
