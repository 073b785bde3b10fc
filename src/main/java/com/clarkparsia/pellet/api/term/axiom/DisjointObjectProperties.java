package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The disjoint object properties term of the OWL 2 structural model.
 */
public interface DisjointObjectProperties extends DisjointProperties<ObjectProperty> {
}
