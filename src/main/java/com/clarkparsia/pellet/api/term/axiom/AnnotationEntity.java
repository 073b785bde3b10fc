package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Entity;

/**
 * The annotation entity term of the OWL 2 structural model.
 */
public interface AnnotationEntity extends Entity {
}
