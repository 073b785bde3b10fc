/*
 * A subproperty axiom between two annotation properties, which fills the sub and super roles of
 * Subsumption with AnnotationProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * The sub annotation property of term of the OWL 2 structural model.
 */
public interface SubAnnotationPropertyOf extends PropertyAxiom, Subsumption<AnnotationProperty, AnnotationProperty> {

	AnnotationProperty getSub();

	AnnotationProperty getSuper();
}
