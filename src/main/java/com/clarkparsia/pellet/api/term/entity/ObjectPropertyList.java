/*
 * An ordered chain of object properties treated as one property expression; getArgs keeps the
 * chain order and getFirst reads its head.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.List;

/**
 * The object property list term of the OWL 2 structural model.
 */
public interface ObjectPropertyList extends PropertyExpression, TermCollection<ObjectProperty> {

	List<ObjectProperty> getArgs();

	/**
	 * The first property of the chain.
	 */
	default ObjectProperty getFirst() {
		// The List contract makes this throw IndexOutOfBoundsException when the chain is empty.
		return getArgs().get(0);
	}
}
