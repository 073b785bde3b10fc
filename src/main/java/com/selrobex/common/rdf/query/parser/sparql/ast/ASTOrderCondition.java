/*
 * One ORDER BY key with a direction flag; the flag starts true, so the key reads as ascending
 * until setAscending(false) is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * One ORDER BY key.
 */
public class ASTOrderCondition extends SimpleNode {

	private boolean mAscending = true;

	public ASTOrderCondition(final int theId) {
		super(theId);
	}

	public ASTOrderCondition(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isAscending() {
		return mAscending;
	}

	public void setAscending(final boolean theAscending) {
		mAscending = theAscending;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
