package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.And;

/**
 * The data and term of the OWL 2 structural model.
 */
public interface DataAnd extends Datatype, And<Datatype> {
}
