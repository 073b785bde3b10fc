/*
 * Declares an axiom relating a sub data property to a super data property;
 * StrictSubDataPropertyOfImpl stores it as an immutable pair.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The strict sub data property of term of the OWL 2 structural model.
 */
public interface StrictSubDataPropertyOf extends Axiom, Subsumption<DataProperty, DataProperty> {

	DataProperty getSub();

	DataProperty getSuper();
}
