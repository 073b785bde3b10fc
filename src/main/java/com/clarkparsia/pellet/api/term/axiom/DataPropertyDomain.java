/*
 * A domain axiom for a data property. It binds the type parameter of PropertyDomain to
 * DataProperty, so getProperty needs no cast.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * The data property domain term of the OWL 2 structural model.
 */
public interface DataPropertyDomain extends PropertyDomain<DataProperty> {

	DataProperty getProperty();

	ClassExpression getDomain();
}
