/*
 * Abstract base of all update operations; it adds nothing to ASTOperation except a type that
 * containers and getUpdate can match.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An update operation.
 */
public abstract class ASTUpdate extends ASTOperation {

	public ASTUpdate(final int theId) {
		super(theId);
	}

	public ASTUpdate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}
}
