package com.clarkparsia.pellet.api.term.entity;

/**
 * The object restriction term of the OWL 2 structural model.
 */
public interface ObjectRestriction extends Restriction<ObjectProperty> {
}
