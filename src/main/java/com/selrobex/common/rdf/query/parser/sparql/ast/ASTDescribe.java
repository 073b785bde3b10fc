/*
 * Node for the DESCRIBE clause. A flag records whether DESCRIBE * was written.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The DESCRIBE clause.
 */
public class ASTDescribe extends SimpleNode {

	/**
	 * True for DESCRIBE *, where no resources are listed. False until setWildcard is called.
	 */
	private boolean mWildcard;

	public ASTDescribe(final int theId) {
		super(theId);
	}

	public ASTDescribe(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isWildcard() {
		return mWildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		mWildcard = theWildcard;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
