/*
 * Marks an object property as symmetric; getProperty returns the property it constrains.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The symmetric term of the OWL 2 structural model.
 */
public interface Symmetric extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
