/*
 * Update node that inserts a validation report. It adds no fields, so neither the graph nor the
 * validation part is stored here.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * INSERT INTO [GRAPH] iri VALIDATE ...: inserts the validation report into the graph.
 */
public class ASTInsertValidate extends ASTUpdate {

	public ASTInsertValidate(final int theId) {
		super(theId);
	}

	public ASTInsertValidate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Calls the visitor's ASTInsertValidate overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
