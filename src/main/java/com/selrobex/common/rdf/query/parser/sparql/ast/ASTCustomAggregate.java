/*
 * Aggregate node for an aggregate from the function registry. It keeps the aggregate's name as a
 * URI string beside the inherited DISTINCT flag.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * agg:name([DISTINCT] expression, ...): an aggregate of the function registry, named by the local name after agg:.
 */
public class ASTCustomAggregate extends ASTAggregate {

	/**
	 * Null until setURI is called; getURI hands it back unchanged.
	 */
	private String mURI;

	public ASTCustomAggregate(final int theId) {
		super(theId);
	}

	public ASTCustomAggregate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getURI() {
		return mURI;
	}

	public void setURI(final String theURI) {
		mURI = theURI;
	}

	/**
	 * Calls the visitor's ASTCustomAggregate overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
