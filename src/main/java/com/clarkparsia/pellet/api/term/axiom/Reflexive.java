/*
 * A reflexivity axiom on a single object property.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The reflexive term of the OWL 2 structural model.
 */
public interface Reflexive extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
