/*
 * A generic range axiom, parameterized by property kind and by a range type R, which must be a
 * Type.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Type;

/**
 * The property range term of the OWL 2 structural model.
 */
public interface PropertyRange<P extends Property, R extends Type> extends PropertyAxiom {

	P getProperty();

	R getRange();
}
