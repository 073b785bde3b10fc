package com.clarkparsia.pellet.api.term.entity;

/**
 * The object cardinality restriction term of the OWL 2 structural model.
 */
public interface ObjectCardinalityRestriction extends ObjectQualifiedRestriction, QualifiedCardinalityRestriction<ObjectProperty, ClassExpression> {
}
