/*
 * Common abstract base of query and update nodes, giving both access to their dataset clauses.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * A query or update operation.
 */
public abstract class ASTOperation extends SimpleNode {

	public ASTOperation(final int theId) {
		super(theId);
	}

	public ASTOperation(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Returns a fresh list of every ASTDatasetClause child in order; it is empty, not null, when
	 * there are none.
	 */
	public List<ASTDatasetClause> getDatasetClauseList() {
		return jjtGetChildren(ASTDatasetClause.class);
	}
}
