package com.clarkparsia.pellet.api.term.entity;

/**
 * The property term of the OWL 2 structural model.
 */
public interface Property extends PropertyExpression {
}
