/*
 * A key axiom: a class expression keyed by separate sets of object properties and data properties,
 * with a default method that joins both sets.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * The has key term of the OWL 2 structural model.
 */
public interface HasKey extends Axiom {

	ClassExpression getKeyClass();

	TermSet<ObjectProperty> getObjectProperties();

	TermSet<DataProperty> getDataProperties();

	/**
	 * The object properties followed by the data properties of the key.
	 */
	default Iterable<Property> getProperties() {
		// Each call reads both getters once and concatenates their results without copying.
		// Iteration yields every object property before any data property, and an empty set simply
		// adds nothing.
		return Iterables.concat(getObjectProperties(), getDataProperties());
	}
}
