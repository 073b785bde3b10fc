/*
 * Syntax tree node for a CREATE update. It adds a SILENT flag to ASTUpdate along with visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * CREATE [SILENT] GRAPH iri.
 */
public class ASTCreate extends ASTUpdate {

	/**
	 * False until setSilent(true) is called.
	 */
	private boolean mSilent;

	public ASTCreate(final int theId) {
		super(theId);
	}

	public ASTCreate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isSilent() {
		return mSilent;
	}

	public void setSilent(final boolean theSilent) {
		mSilent = theSilent;
	}

	/**
	 * Calls the visitor's ASTCreate overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
