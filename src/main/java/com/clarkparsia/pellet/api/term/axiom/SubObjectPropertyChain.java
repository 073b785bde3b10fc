/*
 * A property chain axiom. Its sub side is an ObjectPropertyList rather than a single property, and
 * its super side is one object property.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;

/**
 * The sub object property chain term of the OWL 2 structural model.
 */
public interface SubObjectPropertyChain extends PropertyAxiom, Subsumption<ObjectPropertyList, ObjectProperty> {

	ObjectPropertyList getSub();

	ObjectProperty getSuper();
}
