/*
 * Dispatches on the query form and returns a value, with one visit method per form.
 */
package com.clarkparsia.pellet.api.query;

/**
 * Visits each query form, returning a result.
 */
public interface QueryVisitor<T> {

	T visit(SelectQuery theQuery);

	T visit(AskQuery theQuery);

	T visit(ConstructQuery theQuery);

	T visit(DescribeQuery theQuery);
}
