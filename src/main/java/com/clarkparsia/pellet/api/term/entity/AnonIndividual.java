/*
 * An individual with no name; it overrides the Individual default so that isAnon reports true for
 * every anonymous individual.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;

/**
 * The anon individual term of the OWL 2 structural model.
 */
public interface AnonIndividual extends Individual, NamedTerm, AnnotationEntity, AnnotationValue {

	@Override
	default boolean isAnon() {
		return true;
	}
}
