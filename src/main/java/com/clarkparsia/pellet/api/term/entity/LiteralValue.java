package com.clarkparsia.pellet.api.term.entity;

/**
 * The literal value term of the OWL 2 structural model.
 */
public interface LiteralValue extends Value {
}
