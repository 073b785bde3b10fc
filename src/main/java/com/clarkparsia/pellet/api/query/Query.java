/*
 * The shared contract of all SPARQL-DL query forms: a body of query atoms, the dataset graphs,
 * ordering and slicing, with the result type fixed by the form. Visitors dispatch on the form.
 * That is how SPARQLSerializer writes a form-specific head before the common WHERE, ORDER BY,
 * LIMIT and OFFSET parts.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.selrobex.common.util.PrefixMapping;

import java.util.Collection;
import java.util.Set;

/**
 * A SPARQL-DL query over a knowledge base: a body of query atoms, the graphs it reads, a slice and an order. The
 * result type depends on the query form.
 */
public interface Query<ReturnType> {

	QueryAtom getBody();

	void setBody(QueryAtom theBody);

	/**
	 * The variables of the body.
	 */
	Set<Variable> getVariables();

	Set<String> getGraphURIs();

	void addGraphURI(String theURI);

	void removeGraphURI(String theURI);

	Set<String> getNamedGraphURIs();

	void addNamedGraphURI(String theURI);

	void removeNamedGraphURI(String theURI);

	/**
	 * A null limit means SPARQLSerializer writes no LIMIT clause; a null offset likewise means no
	 * OFFSET clause.
	 */
	Long getLimit();

	void setLimit(Long theLimit);

	Long getOffset();

	void setOffset(Long theOffset);

	void addOrderBy(OrderCondition theCondition);

	/**
	 * Conditions are written in iteration order, so the first added is the primary sort key.
	 */
	Collection<OrderCondition> getOrderBy();

	void accept(QueryVisitorVoid theVisitor);

	<T> T accept(QueryVisitor<T> theVisitor);

	/**
	 * The query in SPARQL, with the SPARQL 1.1 forms when asked for.
	 */
	String toString(boolean theSparql11);

	String toString(PrefixMapping thePrefixes);
}
