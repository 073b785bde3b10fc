/*
 * An axiom that declares a single entity, typed as NamedEntity.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.NamedEntity;

/**
 * The declaration term of the OWL 2 structural model.
 */
public interface Declaration extends Axiom {

	NamedEntity getEntity();
}
