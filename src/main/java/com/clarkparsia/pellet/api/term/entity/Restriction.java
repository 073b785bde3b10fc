/*
 * A class expression built on a property P; every restriction kind exposes that property through
 * getProperty.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The restriction term of the OWL 2 structural model.
 */
public interface Restriction<P extends Property> extends ClassExpression {

	P getProperty();
}
