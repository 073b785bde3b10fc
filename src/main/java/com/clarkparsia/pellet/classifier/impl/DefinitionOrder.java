package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * An order of the classes in which each class comes after the classes its definition uses, so classification can
 * place them in that order.
 */
public interface DefinitionOrder extends Iterable<NamedClass> {

	/**
	 * Whether the class is on a cycle of definitions.
	 */
	boolean isCyclic(NamedClass theClass);
}
