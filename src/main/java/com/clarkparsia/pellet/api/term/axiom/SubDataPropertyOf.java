/*
 * A subproperty axiom between two data properties, with both Subsumption roles bound to
 * DataProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The sub data property of term of the OWL 2 structural model.
 */
public interface SubDataPropertyOf extends PropertyAxiom, Subsumption<DataProperty, DataProperty> {

	DataProperty getSub();

	DataProperty getSuper();
}
