package com.clarkparsia.pellet.api.term.entity;

/**
 * The property expression term of the OWL 2 structural model.
 */
public interface PropertyExpression extends Entity {
}
