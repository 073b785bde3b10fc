/*
 * Query node for SELECT queries and sub-selects that adds access to its SELECT clause.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A SELECT query or sub-select.
 */
public class ASTSelectQuery extends ASTQuery {

	public ASTSelectQuery(final int theId) {
		super(theId);
	}

	public ASTSelectQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTSelect getSelect() {
		// Returns the first ASTSelect child, or null if the node has none.
		return jjtGetChild(ASTSelect.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
