/*
 * Universal data restriction; it narrows the inherited getters to a data property and a datatype.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The data all term of the OWL 2 structural model.
 */
public interface DataAll extends DataQualifiedRestriction, AllRestriction<DataProperty, Datatype> {

	DataProperty getProperty();

	Datatype getQualification();
}
