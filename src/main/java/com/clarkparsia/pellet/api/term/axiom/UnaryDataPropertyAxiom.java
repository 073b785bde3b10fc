/*
 * Base type for axioms on one data property, narrowing getProperty to a DataProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The unary data property axiom term of the OWL 2 structural model.
 */
public interface UnaryDataPropertyAxiom extends PropertyAxiom {

	DataProperty getProperty();
}
