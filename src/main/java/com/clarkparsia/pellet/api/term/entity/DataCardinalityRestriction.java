package com.clarkparsia.pellet.api.term.entity;

/**
 * The data cardinality restriction term of the OWL 2 structural model.
 */
public interface DataCardinalityRestriction extends DataQualifiedRestriction, QualifiedCardinalityRestriction<DataProperty, Datatype> {
}
