/*
 * A functional axiom over any Property. DataFunctional and ObjectFunctional narrow getProperty to
 * their own property kind.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * The functional term of the OWL 2 structural model.
 */
public interface Functional extends PropertyAxiom {

	Property getProperty();
}
