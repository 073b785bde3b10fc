package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;

/**
 * The value term of the OWL 2 structural model.
 */
public interface Value extends Entity, AnnotationValue {
}
