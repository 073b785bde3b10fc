package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Captures path projection information.  Represents a subset of 
 * the same information as the existing ASTProjectionElem nodes, but in some cases
 * it might be more convenient to have it all in a single place.
 */
public class ASTPathProjection extends SimpleNode {
	
	/**
	 * Duplicate names are stored once, and iteration does not follow insertion order.
	 */
	Set<String> queryVars = Sets.newHashSet();
	
	/**
	 * Stays false until it is set explicitly.
	 */
	boolean explicitProjection = false;

	public ASTPathProjection(int id) {
		super(id);
	}

	public ASTPathProjection(SyntaxTreeBuilder p, int id) {
		super(p, id);
	}

	/** Accept the visitor. **/
	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data)
		throws VisitorException
	{
		return visitor.visit(this, data);
	}

	public boolean isExplicitProjection() {
		return explicitProjection;
	}

	public void setExplicitProjection(boolean theExplicitProjection) {
		explicitProjection = theExplicitProjection;
	}
	
	public void addQueryVariable(final String varName) {
		queryVars.add(varName);
	}
	
	public Set<String> getQueryVariables() {
		// Returns the live set, so changes made by the caller show up in this node.
		return queryVars;
	}
}
