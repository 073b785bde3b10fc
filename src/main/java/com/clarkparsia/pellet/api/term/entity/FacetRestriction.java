/*
 * Pairs a facet with the literal value that constrains it, forming one entry of
 * RestrictedDatatype.getRestrictions.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The facet restriction term of the OWL 2 structural model.
 */
public interface FacetRestriction extends Term {

	Facet getFacet();

	LiteralValue getValue();
}
