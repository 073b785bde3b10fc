/*
 * Syntax tree node for a CLEAR update. It adds a SILENT flag to ASTUpdate along with visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * CLEAR [SILENT] graph.
 */
public class ASTClear extends ASTUpdate {

	/**
	 * False until setSilent(true) is called.
	 */
	private boolean mSilent;

	public ASTClear(final int theId) {
		super(theId);
	}

	public ASTClear(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isSilent() {
		return mSilent;
	}

	public void setSilent(final boolean theSilent) {
		mSilent = theSilent;
	}

	/**
	 * Calls the visitor's ASTClear overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
