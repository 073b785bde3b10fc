package com.clarkparsia.pellet.api.term.entity;

/**
 * The data restriction term of the OWL 2 structural model.
 */
public interface DataRestriction extends Restriction<DataProperty> {
}
