package com.clarkparsia.pellet.api.term.entity;

/**
 * The annotation property variable term of the OWL 2 structural model.
 */
public interface AnnotationPropertyVariable extends AnnotationProperty, Variable, NamedEntity {
}
