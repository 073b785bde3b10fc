/*
 * An asymmetry axiom that names the single object property it constrains.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The asymmetric term of the OWL 2 structural model.
 */
public interface Asymmetric extends UnaryObjectPropertyAxiom {

	ObjectProperty getProperty();
}
