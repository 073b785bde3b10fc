/*
 * A subproperty axiom between two object properties, with both Subsumption roles bound to
 * ObjectProperty.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The sub object property of term of the OWL 2 structural model.
 */
public interface SubObjectPropertyOf extends PropertyAxiom, Subsumption<ObjectProperty, ObjectProperty> {

	ObjectProperty getSub();

	ObjectProperty getSuper();
}
