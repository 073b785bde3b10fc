/*
 * Syntax tree node that carries a mapping's source query text, a numeric source model id and a
 * begin line, and dispatches to the visitor's overload for this type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import shadow.com.google.common.google.common.base.Preconditions;

public class ASTMapping extends SimpleNode {
	private String mSourceQuery;
	private int mSourceModelId;
	private int mBeginLine;

	public ASTMapping(int id) {
		super(id);
	}

	public ASTMapping(SyntaxTreeBuilder p, int id) {
		super(p, id);
	}

	public String getSourceQuery() {
		return mSourceQuery;
	}

	public void setSourceQuery(String theSourceQuery) {
		// The non-blank check is skipped only when the model id is 70, so setSourceModelId must
		// run first for that case. Otherwise a whitespace-only query throws
		// IllegalArgumentException, and a null one fails on trim.
		if (getSourceModelId() != 70) {
			Preconditions.checkArgument(theSourceQuery.trim().length() > 0, "Source query cannot be empty");
		}
		mSourceQuery = theSourceQuery;
	}

	public int getSourceModelId() {
		return mSourceModelId;
	}

	public void setSourceModelId(int theMappingFormat) {
		mSourceModelId = theMappingFormat;
	}
	
	public int getBeginLine() {
		return mBeginLine;
	}

	public void setBeginLine(int beginLine) {
		this.mBeginLine = beginLine;
	}

	/** Accept the visitor. * */
	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
