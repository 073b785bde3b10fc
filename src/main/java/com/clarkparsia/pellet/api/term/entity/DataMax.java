/*
 * Maximum data cardinality restriction; it narrows the inherited getters to a data property and a
 * datatype qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data max term of the OWL 2 structural model.
 */
public interface DataMax extends DataCardinalityRestriction, MaxCardinalityRestriction<DataProperty, Datatype> {

	DataProperty getProperty();

	Datatype getQualification();
}
