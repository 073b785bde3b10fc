/*
 * Node for a comparison that holds its operator as an enum field. Each enum constant is paired
 * with its SPARQL symbol.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A comparison of its two children.
 */
public class ASTCompare extends SimpleNode {

	/**
	 * Null until setOperator is called.
	 */
	private Operator mOperator;

	public ASTCompare(final int theId) {
		super(theId);
	}

	public ASTCompare(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public Operator getOperator() {
		return mOperator;
	}

	public void setOperator(final Operator theOperator) {
		mOperator = theOperator;
	}

	public enum Operator {
		EQ("="),
		NE("!="),
		LT("<"),
		LTE("<="),
		GT(">"),
		GTE(">=");

		/**
		 * The operator's source text, such as "!=" for NE, as returned by getSymbol.
		 */
		private final String mSymbol;

		Operator(final String theSymbol) {
			mSymbol = theSymbol;
		}

		public String getSymbol() {
			return mSymbol;
		}
	}

	/**
	 * Dispatches to the visitor's ASTCompare overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
