/*
 * An irreflexivity axiom on a single object property.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The irreflexive term of the OWL 2 structural model.
 */
public interface Irreflexive extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
