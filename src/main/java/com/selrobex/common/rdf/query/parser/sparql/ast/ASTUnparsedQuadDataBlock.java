/*
 * Node that keeps a data block as one raw string, which is null until setDataBlock is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The text between the braces of a data block, kept as written.
 */
public class ASTUnparsedQuadDataBlock extends SimpleNode {

	/**
	 * No parsing or unescaping happens here, so readers get back exactly the string that was set.
	 */
	private String mDataBlock;

	public ASTUnparsedQuadDataBlock(final int theId) {
		super(theId);
	}

	public ASTUnparsedQuadDataBlock(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getDataBlock() {
		return mDataBlock;
	}

	public void setDataBlock(final String theDataBlock) {
		mDataBlock = theDataBlock;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
