package com.clarkparsia.pellet.api.term.entity;

/**
 * The named annotation property term of the OWL 2 structural model.
 */
public interface NamedAnnotationProperty extends AnnotationProperty, NamedProperty {
}
