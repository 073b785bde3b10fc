/*
 * A generic domain axiom, parameterized by property kind. Its domain is always typed as a
 * ClassExpression.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * The property domain term of the OWL 2 structural model.
 */
public interface PropertyDomain<P extends Property> extends PropertyAxiom {

	P getProperty();

	ClassExpression getDomain();
}
