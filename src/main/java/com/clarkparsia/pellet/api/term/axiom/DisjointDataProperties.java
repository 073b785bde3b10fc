package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The disjoint data properties term of the OWL 2 structural model.
 */
public interface DisjointDataProperties extends DisjointProperties<DataProperty> {
}
