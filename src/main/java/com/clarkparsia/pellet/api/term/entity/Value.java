package com.clarkparsia.pellet.api.term.entity;

/**
 * The value term of the OWL 2 structural model.
 */
public interface Value extends Entity {
}
