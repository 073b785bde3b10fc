/*
 * An ordered list of data properties, treated as a single property expression; getArgs narrows the
 * collection's elements to DataProperty and keeps their list order.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.List;

/**
 * The data property list term of the OWL 2 structural model.
 */
public interface DataPropertyList extends PropertyExpression, TermCollection<DataProperty> {

	List<DataProperty> getArgs();
}
