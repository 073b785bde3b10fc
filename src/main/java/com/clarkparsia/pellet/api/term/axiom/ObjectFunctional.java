/*
 * A functional axiom on an object property, typed both as a unary object property axiom and as a
 * Functional.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The object functional term of the OWL 2 structural model.
 */
public interface ObjectFunctional extends UnaryObjectPropertyAxiom, Functional {

	ObjectProperty getProperty();
}
