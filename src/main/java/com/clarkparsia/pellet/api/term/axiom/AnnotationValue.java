package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Entity;

/**
 * The annotation value term of the OWL 2 structural model.
 */
public interface AnnotationValue extends Entity {
}
