/*
 * The same dispatch as QueryVisitor for visitors that work by side effect, such as the one
 * SPARQLSerializer uses to write a query head.
 */
package com.clarkparsia.pellet.api.query;

/**
 * Visits each query form.
 */
public interface QueryVisitorVoid {

	void visit(SelectQuery theQuery);

	void visit(AskQuery theQuery);

	void visit(ConstructQuery theQuery);

	void visit(DescribeQuery theQuery);
}
