package com.clarkparsia.pellet.api.term.entity;

/**
 * The datatype variable term of the OWL 2 structural model.
 */
public interface DatatypeVariable extends Datatype, Variable {
}
