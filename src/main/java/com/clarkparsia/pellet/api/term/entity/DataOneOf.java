package com.clarkparsia.pellet.api.term.entity;

/**
 * The data one of term of the OWL 2 structural model.
 */
public interface DataOneOf extends Datatype, OneOf<LiteralValue> {
}
