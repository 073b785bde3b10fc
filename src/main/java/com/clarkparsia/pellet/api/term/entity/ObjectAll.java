/*
 * Universal object restriction; it narrows the inherited getters to an object property and a class
 * expression.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The object all term of the OWL 2 structural model.
 */
public interface ObjectAll extends ObjectQualifiedRestriction, AllRestriction<ObjectProperty, ClassExpression> {

	ObjectProperty getProperty();

	ClassExpression getQualification();
}
