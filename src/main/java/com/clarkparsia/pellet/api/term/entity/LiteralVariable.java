package com.clarkparsia.pellet.api.term.entity;

/**
 * The literal variable term of the OWL 2 structural model.
 */
public interface LiteralVariable extends LiteralValue, Variable {
}
