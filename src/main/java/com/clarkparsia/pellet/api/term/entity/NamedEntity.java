/*
 * Named entities can carry annotations, can serve as annotation values, and can produce their own
 * declaration axiom, which TermFactory builds from this entity alone. The named class, datatype,
 * individual and property kinds inherit this, as do the class, data property, object property and
 * annotation property variables.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.Declaration;

/**
 * The named entity term of the OWL 2 structural model.
 */
public interface NamedEntity extends Entity, NamedTerm, AnnotationEntity, AnnotationValue {

	default Declaration declaration() {
		return TermFactory.declaration(this);
	}
}
