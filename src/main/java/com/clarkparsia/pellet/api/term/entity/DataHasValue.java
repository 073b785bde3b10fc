/*
 * Data restriction to one literal value; it narrows the HasValue getters to a data property and a
 * literal.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data has value term of the OWL 2 structural model.
 */
public interface DataHasValue extends DataRestriction, HasValue<DataProperty, LiteralValue> {

	DataProperty getProperty();

	LiteralValue getValue();
}
