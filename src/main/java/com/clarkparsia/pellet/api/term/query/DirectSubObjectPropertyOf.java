/*
 * Declares an axiom relating a sub object property to a super object property, also typed as a
 * Subsumption over object properties.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The direct sub object property of term of the OWL 2 structural model.
 */
public interface DirectSubObjectPropertyOf extends Axiom, Subsumption<ObjectProperty, ObjectProperty> {

	ObjectProperty getSub();

	ObjectProperty getSuper();
}
