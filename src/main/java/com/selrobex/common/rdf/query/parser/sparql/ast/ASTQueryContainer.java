/*
 * Root node of a parsed query, narrowing the container's operation lookup to queries.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A query with its prolog.
 */
public class ASTQueryContainer extends ASTOperationContainer {

	public ASTQueryContainer(final int theId) {
		super(theId);
	}

	public ASTQueryContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The query, or null.
	 */
	public ASTQuery getQuery() {
		// Returns the first ASTQuery child, which is null for a container whose operation is an
		// update or is missing.
		return jjtGetChild(ASTQuery.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
