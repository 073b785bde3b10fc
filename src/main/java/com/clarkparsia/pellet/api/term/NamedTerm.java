/*
 * Term carrying a string name, read through getName.
 */
package com.clarkparsia.pellet.api.term;

/**
 * The named term term of the OWL 2 structural model.
 */
public interface NamedTerm extends Term {

	String getName();
}
