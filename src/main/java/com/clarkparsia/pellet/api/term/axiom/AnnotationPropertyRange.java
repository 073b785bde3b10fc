/*
 * A range axiom for an annotation property, whose range is a NamedTerm. Like the domain axiom, it
 * sits outside PropertyRange, whose range must be a Type.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * The annotation property range term of the OWL 2 structural model.
 */
public interface AnnotationPropertyRange extends PropertyAxiom {

	AnnotationProperty getProperty();

	NamedTerm getRange();
}
