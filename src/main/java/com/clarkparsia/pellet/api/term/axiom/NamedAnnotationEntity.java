package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * The named annotation entity term of the OWL 2 structural model.
 */
public interface NamedAnnotationEntity extends AnnotationEntity, NamedTerm, AnnotationValue {
}
