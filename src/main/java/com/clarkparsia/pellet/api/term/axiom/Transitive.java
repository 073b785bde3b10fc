/*
 * Marks an object property as transitive; getProperty returns the property it constrains.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The transitive term of the OWL 2 structural model.
 */
public interface Transitive extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
