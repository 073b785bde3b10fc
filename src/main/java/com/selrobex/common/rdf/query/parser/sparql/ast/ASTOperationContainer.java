/*
 * Abstract root of a parsed text that finds its prolog parts and its operation by child type,
 * taking the first match of each.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * A parsed text: its prolog (BASE, PREFIX, hints, function definitions) and the operation it holds, if any.
 */
public abstract class ASTOperationContainer extends SimpleNode {

	public ASTOperationContainer(final int theId) {
		super(theId);
	}

	public ASTOperationContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The operation (query or update) of this container, or null if it has none.
	 */
	public ASTOperation getOperation() {
		return jjtGetChild(ASTOperation.class);
	}

	/**
	 * The BASE declaration, or null.
	 */
	public ASTBaseDecl getBaseDecl() {
		return jjtGetChild(ASTBaseDecl.class);
	}

	/**
	 * Returns all PREFIX declarations in child order as a new list, which is empty when none are
	 * present.
	 */
	public List<ASTPrefixDecl> getPrefixDeclList() {
		return jjtGetChildren(ASTPrefixDecl.class);
	}

	/**
	 * True if the operation of this container is a query.
	 */
	public boolean containsQuery() {
		// This is false when there is no operation, because instanceof is false for null, and also
		// when the operation is an update.
		return getOperation() instanceof ASTQuery;
	}
}
