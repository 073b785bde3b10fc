/*
 * Node for LIMIT. It holds the number as a long field rather than as a child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * LIMIT n.
 */
public class ASTLimit extends SimpleNode {

	/**
	 * Zero until setValue is called. Because it is a long, a limit past the int range is kept
	 * whole.
	 */
	private long mValue;

	public ASTLimit(final int theId) {
		super(theId);
	}

	public ASTLimit(final SyntaxTreeBuilder theParser, final int theId) {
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
