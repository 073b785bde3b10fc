/*
 * Adapts the Stark value factory to basic graph patterns. Every created value is wrapped in a
 * StarkBGPNode, and variables become named variable nodes. Because subject, predicate and object
 * all share the StarkBGPNode type, a variable may stand in any position. The kind tests look at
 * the wrapped value, so a variable is never a URI, blank node or literal, and isVariable holds
 * exactly for nodes without a value. Statements are immutable patterns whose parts are read back
 * unchanged.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.RDFFactory;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * The RDF factory over basic graph patterns: nodes are Stark values or variables.
 */
public final class StarkBGPFactory implements RDFFactory<StarkBGPStatement, StarkBGPNode, StarkBGPNode, StarkBGPNode> {

	public static final StarkBGPFactory INSTANCE = new StarkBGPFactory();

	/**
	 * All value construction and inspection is delegated to this shared instance.
	 */
	private static final StarkRDFFactory VALUES = StarkRDFFactory.INSTANCE;

	private StarkBGPFactory() {
	}

	@Override
	public StarkBGPNode createResource() {
		// Wraps the blank node made by the value factory, so each call gives a new node whenever
		// the value factory does.
		return StarkBGPNode.createValue(VALUES.createResource());
	}

	@Override
	public StarkBGPNode createResource(final String theURI) {
		return StarkBGPNode.createValue(VALUES.createResource(theURI));
	}

	@Override
	public StarkBGPNode createPredicate(final String theURI) {
		return StarkBGPNode.createValue(VALUES.createPredicate(theURI));
	}

	@Override
	public StarkBGPNode createPlainLiteral(final String theLexicalValue, final String theLanguage) {
		return StarkBGPNode.createValue(VALUES.createPlainLiteral(theLexicalValue, theLanguage));
	}

	@Override
	public StarkBGPNode createTypedLiteral(final String theLexicalValue, final String theDatatypeURI) {
		return StarkBGPNode.createValue(VALUES.createTypedLiteral(theLexicalValue, theDatatypeURI));
	}

	@Override
	public StarkBGPNode createVariable(final String theName) {
		// The name is kept as given; the leading "?" is added only by toString.
		return StarkBGPNode.createVar(theName);
	}

	@Override
	public StarkBGPStatement createStatement(final StarkBGPNode theSubject, final StarkBGPNode thePredicate, final StarkBGPNode theObject) {
		return new StarkBGPStatement(theSubject, thePredicate, theObject);
	}

	@Override
	public StarkBGPNode getResource(final RDFTerm theTerm) {
		// Through the value factory, every vocabulary term, rdf:nil included, becomes an IRI
		// value.
		return StarkBGPNode.createValue(VALUES.getResource(theTerm));
	}

	@Override
	public StarkBGPNode getPredicate(final RDFTerm theTerm) {
		return StarkBGPNode.createValue(VALUES.getPredicate(theTerm));
	}

	@Override
	public StarkBGPNode getSubject(final StarkBGPStatement theStatement) {
		return theStatement.getSubject();
	}

	@Override
	public StarkBGPNode getPredicate(final StarkBGPStatement theStatement) {
		return theStatement.getPredicate();
	}

	@Override
	public StarkBGPNode getObject(final StarkBGPStatement theStatement) {
		return theStatement.getObject();
	}

	@Override
	public boolean isURI(final StarkBGPNode theNode) {
		return theNode.getValue() instanceof IRI;
	}

	@Override
	public boolean isBNode(final StarkBGPNode theNode) {
		return theNode.getValue() instanceof BNode;
	}

	@Override
	public boolean isLiteral(final StarkBGPNode theNode) {
		return theNode.getValue() instanceof Literal;
	}

	@Override
	public boolean isVariable(final StarkBGPNode theNode) {
		return !theNode.hasValue();
	}

	@Override
	public String getName(final StarkBGPNode theNode) {
		// For values this is the lexical form; for variables it is the bare name, with no "?".
		return theNode.hasValue() ? Value.lex(theNode.getValue()) : theNode.getVarName();
	}

	@Override
	public String getLanguage(final StarkBGPNode theNode) {
		// Variables have neither a language nor a datatype, so both lookups return null for them.
		return theNode.hasValue() ? VALUES.getLanguage(theNode.getValue()) : null;
	}

	@Override
	public String getDatatypeURI(final StarkBGPNode theNode) {
		return theNode.hasValue() ? VALUES.getDatatypeURI(theNode.getValue()) : null;
	}
}
