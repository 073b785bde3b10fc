/*
 * Node for the per-shape limit of a VALIDATE query. It holds the number as a long field.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * LIMIT PER SHAPE n of a VALIDATE query.
 */
public class ASTLimitPerShape extends SimpleNode {

	/**
	 * Zero until setValue is called, so a node that was never set reads as a limit of zero.
	 */
	private long mValue;

	public ASTLimitPerShape(final int theId) {
		super(theId);
	}

	public ASTLimitPerShape(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public long getValue() {
		return mValue;
	}

	public void setValue(final long theValue) {
		mValue = theValue;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
