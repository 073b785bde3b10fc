package com.clarkparsia.pellet.api.term.entity;

/**
 * The annotation property term of the OWL 2 structural model.
 */
public interface AnnotationProperty extends Property {
}
