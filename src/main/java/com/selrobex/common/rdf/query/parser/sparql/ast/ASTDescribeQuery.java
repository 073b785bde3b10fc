/*
 * Node for a DESCRIBE query, with a typed accessor for its DESCRIBE clause.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A DESCRIBE query.
 */
public class ASTDescribeQuery extends ASTQuery {

	public ASTDescribeQuery(final int theId) {
		super(theId);
	}

	public ASTDescribeQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Looks the clause up by its class rather than by a fixed child index.
	 */
	public ASTDescribe getDescribe() {
		return jjtGetChild(ASTDescribe.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
