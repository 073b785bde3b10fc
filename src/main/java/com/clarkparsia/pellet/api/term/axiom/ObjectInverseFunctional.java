/*
 * An inverse-functional axiom on an object property. It does not extend Functional.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The object inverse functional term of the OWL 2 structural model.
 */
public interface ObjectInverseFunctional extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
