package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermSet;

/**
 * The data or term of the OWL 2 structural model.
 */
public interface DataOr extends Datatype, TermSet<Datatype> {
}
