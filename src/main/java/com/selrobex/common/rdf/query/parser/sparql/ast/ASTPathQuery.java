/*
 * Query node for PATHS queries that separates a pattern-based VIA from the other VIA forms.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A PATHS query: path spec, datasets, start and end terminals, VIA and maximum length.
 */
public class ASTPathQuery extends ASTQuery {

	public ASTPathQuery(final int theId) {
		super(theId);
	}

	public ASTPathQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The graph pattern of VIA { ... }, or null when VIA names a predicate, a path or a variable.
	 */
	public ASTVia getViaClause() {
		final ASTVia aVia = jjtGetChild(ASTVia.class);
		// The method returns null both when there is no ASTVia child and when the first one has no
		// group pattern, so callers cannot tell these two cases apart here.
		return aVia != null && aVia.getGraphPatternGroup() != null ? aVia : null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
