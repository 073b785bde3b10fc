/*
 * A functional axiom on a data property. getProperty narrows the Property result of Functional to
 * DataProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The data functional term of the OWL 2 structural model.
 */
public interface DataFunctional extends UnaryDataPropertyAxiom, Functional {

	DataProperty getProperty();
}
