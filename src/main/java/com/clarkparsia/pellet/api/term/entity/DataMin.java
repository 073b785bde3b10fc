/*
 * Minimum data cardinality restriction, typed to a data property and a datatype qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data min term of the OWL 2 structural model.
 */
public interface DataMin extends DataCardinalityRestriction {

	DataProperty getProperty();

	Datatype getQualification();
}
