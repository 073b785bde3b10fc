/*
 * Node for a SERVICE pattern that stores only the SILENT flag, which stays false until
 * setSilent(true) is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SERVICE [SILENT] endpoint { pattern }.
 */
public class ASTServiceGraphPattern extends SimpleNode {

	private boolean mSilent;

	public ASTServiceGraphPattern(final int theId) {
		super(theId);
	}

	public ASTServiceGraphPattern(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isSilent() {
		return mSilent;
	}

	public void setSilent(final boolean theSilent) {
		mSilent = theSilent;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
