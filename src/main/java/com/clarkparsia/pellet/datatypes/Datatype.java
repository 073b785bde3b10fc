/*
 * Describes a datatype whose values are Java objects of type T: its name, the primitive datatype
 * it derives from, and its whole value space as a RestrictedDataRange that facets can narrow.
 */
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

/**
 * A datatype of the datatype map: its values are the Java values of its literals.
 *
 * @param <T> the Java type of the values
 */
public interface Datatype<T> {

	NamedDatatype getName();

	/**
	 * The primitive XML Schema datatype this one is derived from (itself for a primitive datatype).
	 */
	Datatype<?> getPrimitiveDatatype();

	/**
	 * The whole value space of the datatype, to restrict with facets.
	 */
	RestrictedDataRange asDataRange();
}
