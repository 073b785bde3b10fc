/*
 * An annotation whose subject is another axiom. The getters override Annotation's with narrower
 * return types, so callers get an Axiom rather than a bare Term.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * The axiom annotation term of the OWL 2 structural model.
 */
public interface AxiomAnnotation extends Annotation {

	Axiom getSubject();

	AnnotationProperty getProperty();

	AnnotationValue getObject();
}
