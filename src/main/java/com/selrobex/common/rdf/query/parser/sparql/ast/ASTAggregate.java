/*
 * Abstract base of the aggregate nodes. It carries the DISTINCT flag they all share, and each
 * subclass supplies its own visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An aggregate function call: COUNT, SUM, MIN, MAX, AVG, SAMPLE, GROUP_CONCAT or a custom aggregate.
 */
public abstract class ASTAggregate extends SimpleNode {

	/**
	 * False until setDistinct is called.
	 */
	private boolean mDistinct;

	public ASTAggregate(final int theId) {
		super(theId);
	}

	public ASTAggregate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isDistinct() {
		return mDistinct;
	}

	public void setDistinct(final boolean theDistinct) {
		mDistinct = theDistinct;
	}
}
