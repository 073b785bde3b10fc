/*
 * Complement of a datatype; getArg returns the single datatype being negated.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data not term of the OWL 2 structural model.
 */
public interface DataNot extends Datatype {

	Datatype getArg();
}
