/*
 * Node for a CONSTRUCT query, with a typed accessor for its template.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A CONSTRUCT query.
 */
public class ASTConstructQuery extends ASTQuery {

	public ASTConstructQuery(final int theId) {
		super(theId);
	}

	public ASTConstructQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Looks the template up by its class rather than by a fixed child index.
	 */
	public ASTConstruct getConstruct() {
		return jjtGetChild(ASTConstruct.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
