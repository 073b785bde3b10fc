/*
 * An inverse-functional axiom on a data property. Unlike DataFunctional, it does not extend
 * Functional.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The data inverse functional term of the OWL 2 structural model.
 */
public interface DataInverseFunctional extends UnaryDataPropertyAxiom {

	DataProperty getProperty();
}
