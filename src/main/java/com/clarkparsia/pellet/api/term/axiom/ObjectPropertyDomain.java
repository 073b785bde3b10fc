/*
 * A domain axiom for an object property. It binds PropertyDomain to ObjectProperty, so getProperty
 * returns the narrow type without a cast.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The object property domain term of the OWL 2 structural model.
 */
public interface ObjectPropertyDomain extends PropertyDomain<ObjectProperty> {

	ObjectProperty getProperty();

	ClassExpression getDomain();
}
