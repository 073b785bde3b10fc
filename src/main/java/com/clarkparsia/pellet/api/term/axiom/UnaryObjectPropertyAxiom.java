/*
 * Base type for axioms on one object property, narrowing getProperty to an ObjectProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The unary object property axiom term of the OWL 2 structural model.
 */
public interface UnaryObjectPropertyAxiom extends PropertyAxiom {

	ObjectProperty getProperty();
}
