package com.clarkparsia.pellet.api.term.entity;

/**
 * The type term of the OWL 2 structural model.
 */
public interface Type extends Entity {
}
