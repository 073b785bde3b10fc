package com.clarkparsia.pellet.api.term.entity;

/**
 * The datatype term of the OWL 2 structural model.
 */
public interface Datatype extends Type {
}
