/*
 * Existential data restriction; it narrows the inherited getters to a data property and a datatype
 * qualification.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data some term of the OWL 2 structural model.
 */
public interface DataSome extends DataQualifiedRestriction, SomeRestriction<DataProperty, Datatype> {

	DataProperty getProperty();

	Datatype getQualification();
}
