package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Variable;

/**
 * The annotation entity variable term of the OWL 2 structural model.
 */
public interface AnnotationEntityVariable extends AnnotationEntity, Variable, AnnotationValue {
}
