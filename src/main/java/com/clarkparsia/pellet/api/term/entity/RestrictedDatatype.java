/*
 * A named datatype narrowed by an ordered list of facet restrictions, each pairing a facet with a
 * literal.
 */
package com.clarkparsia.pellet.api.term.entity;

import java.util.List;

/**
 * The restricted datatype term of the OWL 2 structural model.
 */
public interface RestrictedDatatype extends Datatype {

	NamedDatatype getDatatype();

	List<FacetRestriction> getRestrictions();
}
