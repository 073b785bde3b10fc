/*
 * A negative assertion between two individuals through an object property. Unlike
 * ObjectPropertyAssertion, it does not extend RuleAtom.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The negative object property assertion term of the OWL 2 structural model.
 */
public interface NegativeObjectPropertyAssertion extends PropertyAssertion<ObjectProperty, Individual> {

	Individual getSubject();

	ObjectProperty getProperty();

	Individual getObject();
}
