/*
 * Abstract base for the constant-term nodes. It adds no state or behaviour, only a shared type for
 * its subclasses.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A constant term: an IRI, a prefixed name, a literal or a boolean.
 */
public abstract class ASTConstant extends SimpleNode {

	public ASTConstant(final int theId) {
		super(theId);
	}

	public ASTConstant(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}
}
