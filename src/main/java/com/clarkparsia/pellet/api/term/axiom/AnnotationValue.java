package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The annotation value term of the OWL 2 structural model.
 */
public interface AnnotationValue extends Term {
}
