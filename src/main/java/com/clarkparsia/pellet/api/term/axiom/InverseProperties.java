/*
 * An axiom stating that two object properties are inverses, held as two named getters rather than
 * as a set.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The inverse properties term of the OWL 2 structural model.
 */
public interface InverseProperties extends PropertyAxiom {

	ObjectProperty getProperty();

	ObjectProperty getInverseProperty();
}
