/*
 * Syntax tree node for a LOAD update. It adds a SILENT flag to ASTUpdate along with visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * LOAD [SILENT] iri [INTO GRAPH iri].
 */
public class ASTLoad extends ASTUpdate {

	/**
	 * False until setSilent(true) is called.
	 */
	private boolean mSilent;

	public ASTLoad(final int theId) {
		super(theId);
	}

	public ASTLoad(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isSilent() {
		return mSilent;
	}

	public void setSilent(final boolean theSilent) {
		mSilent = theSilent;
	}

	/**
	 * Calls the visitor's ASTLoad overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
