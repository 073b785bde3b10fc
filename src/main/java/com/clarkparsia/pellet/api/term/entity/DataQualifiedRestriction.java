package com.clarkparsia.pellet.api.term.entity;

/**
 * The data qualified restriction term of the OWL 2 structural model.
 */
public interface DataQualifiedRestriction extends DataRestriction, QualifiedRestriction<DataProperty, Datatype> {
}
