/*
 * Each node gives its expression and type, getChildren yields the proofs it rests on, and
 * getAlternate yields another proof of the same expression, so alternates form a chain that ends
 * in null. The whole-proof methods collect expressions or statements over the tree, either the
 * asserted ones only or those of one chosen ProofType.
 */
package com.selrobex.drasator.reasoning;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * The explanation of an inference or an inconsistency: a tree whose root is the explained expression and
 * whose children are the expressions it follows from, down to the asserted ones.
 */
public interface Proof {

	/**
	 * The expression of this node
	 */
	Axiom getExpression();

	/**
	 * Whether the expression of this node is asserted, inferred or violated
	 */
	ProofType getType();

	/**
	 * The proofs of the expressions this node follows from
	 */
	Iterable<Proof> getChildren();

	/**
	 * Whether getChildren yields anything.
	 */
	boolean hasChildren();

	/**
	 * The named graphs the expression of this node is stated in; empty when it was not computed
	 */
	Set<IRI> getNamedGraphs();

	/**
	 * Another proof of the same expression, or null
	 */
	Proof getAlternate();

	/**
	 * Whether getAlternate returns a proof rather than null.
	 */
	boolean hasAlternate();

	/**
	 * The asserted expressions of the whole proof
	 */
	Iterable<Axiom> getExpressions();

	/**
	 * The statements of the asserted expressions of the whole proof, in their named graphs
	 */
	Iterable<Statement> getStatements();

	/**
	 * The expressions of the nodes of the whole proof with the given type
	 */
	Iterable<Axiom> getExpressions(final ProofType theType);

	/**
	 * The statements of the nodes of the whole proof with the given type
	 */
	Iterable<Statement> getStatements(final ProofType theType);

	/**
	 * The proof as text, IRIs abbreviated with the given namespaces
	 */
	String toString(final Iterable<Namespace> theNamespaces);
}
