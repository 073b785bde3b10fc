package com.clarkparsia.pellet.api.term.entity;

/**
 * The named class term of the OWL 2 structural model.
 */
public interface NamedClass extends ClassExpression, NamedEntity {
}
