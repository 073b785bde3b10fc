/*
 * A generic property assertion made of a subject individual, a property of type P and an object of
 * type O. The positive and negative data and object assertions each bind P and O.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Value;

/**
 * The property assertion term of the OWL 2 structural model.
 */
public interface PropertyAssertion<P extends Property, O extends Value> extends Assertion {

	Individual getSubject();

	P getProperty();

	O getObject();
}
