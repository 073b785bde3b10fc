/*
 * Restriction to a single value of type V on property P; the generic base of the data and object
 * has-value kinds.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The has value term of the OWL 2 structural model.
 */
public interface HasValue<P extends Property, V extends Value> extends Restriction<P> {

	V getValue();
}
