package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;

/**
 * The literal value term of the OWL 2 structural model.
 */
public interface LiteralValue extends Value, AnnotationValue {
}
