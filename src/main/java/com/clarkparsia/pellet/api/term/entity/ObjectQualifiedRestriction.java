package com.clarkparsia.pellet.api.term.entity;

/**
 * The object qualified restriction term of the OWL 2 structural model.
 */
public interface ObjectQualifiedRestriction extends ObjectRestriction, QualifiedRestriction<ObjectProperty, ClassExpression> {
}
