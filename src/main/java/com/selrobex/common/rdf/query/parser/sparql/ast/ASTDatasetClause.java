/*
 * Node for a dataset clause of a query or an update. One flag tells the NAMED form apart from the
 * plain one.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * FROM [NAMED] iri, or USING [NAMED] iri in an update.
 */
public class ASTDatasetClause extends SimpleNode {

	/**
	 * True for FROM NAMED or USING NAMED. False until setNamed is called.
	 */
	private boolean mNamed;

	public ASTDatasetClause(final int theId) {
		super(theId);
	}

	public ASTDatasetClause(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isNamed() {
		return mNamed;
	}

	public void setNamed(final boolean theNamed) {
		mNamed = theNamed;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
