/*
 * Syntax tree node for an ADD update. It adds only a SILENT flag and visitor dispatch to
 * ASTUpdate.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * ADD [SILENT] graph TO graph.
 */
public class ASTAdd extends ASTUpdate {

	private boolean mSilent;

	public ASTAdd(final int theId) {
		super(theId);
	}

	public ASTAdd(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isSilent() {
		return mSilent;
	}

	public void setSilent(final boolean theSilent) {
		mSilent = theSilent;
	}

	/**
	 * Dispatches to the visitor's ASTAdd overload, so the visitor chooses the handling by node
	 * type.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
