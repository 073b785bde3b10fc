/*
 * Gathers expressions and statements from a tree of Proof nodes by walking it breadth-first from
 * this node and keeping the nodes of a chosen type, asserted ones by default. A node's statements
 * are copied once per named graph of that node. Equality and hashing go by getAxiom(), getType()
 * and, for equality only, the children, and string forms come from ProofWriter.
 */
package com.selrobex.drasator.reasoning;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;

abstract class AbstractProof implements Proof {

	/**
	 * Compared in equals and hashed in hashCode; a null value is allowed in both.
	 */
	protected abstract com.clarkparsia.pellet.api.term.axiom.Axiom getAxiom();

	/** {@inheritDoc} */
	public Iterable<Axiom> getExpressions() {
		return collectResults(ASSERTED_NODES, EXPR_FUNC);
	}

	/** {@inheritDoc} */
	public Iterable<Statement> getStatements() {
		return collectResults(ASSERTED_NODES, STMT_FUNC);
	}

	/** {@inheritDoc} */
	public Iterable<Axiom> getExpressions(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), EXPR_FUNC);
	}

	/** {@inheritDoc} */
	public Iterable<Statement> getStatements(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), STMT_FUNC);
	}

	/**
	 * Breadth-first walk: each node is tested, then its children are queued, so results appear
	 * level by level with the root's first.
	 */
	private <T> List<T> collectResults(final Predicate<Proof> theFilter,
	                                   final Function<Proof, Iterator<T>> theFunction) {
		final List<T> aResult = Lists.newArrayList();

		final Queue<Proof> aQueue = Queues.newArrayDeque();

		aQueue.add(this);

		while (!aQueue.isEmpty()) {
			final Proof aNode = aQueue.remove();

			if (theFilter.test(aNode)) {
				Iterators.addAll(aResult, theFunction.apply(aNode));
			}

			// Children are queued whether or not their parent passed the filter, so matching nodes
			// below non-matching ones are still reached.
			Iterables.addAll(aQueue, aNode.getChildren());
		}

		return aResult;
	}

	private static Predicate<Proof> filterNodes(final ProofType theStatus) {
		return theNode -> theNode.getType() == theStatus;
	}

	private static final Predicate<Proof> ASSERTED_NODES = filterNodes(ProofType.ASSERTED);

	private static final Function<Proof, Iterator<Statement>> STMT_FUNC = theNode -> {
		Set<IRI> aNamedGraphs = theNode.getNamedGraphs();

		// A node without named graphs yields its statements unchanged.
		if (aNamedGraphs.isEmpty()) {
			return theNode.getExpression().iterator();
		}
		else {

			List<Iterator<Statement>> aIterators = Lists.newArrayList();
			for (final IRI aNamedGraph : aNamedGraphs) {
				// Each graph gets its own copy of every statement with that graph as context, so 2
				// statements and 3 graphs give 6 statements.
				aIterators.add(Iterators.transform(theNode.getExpression().iterator(),
						theStmt -> Values.statement(theStmt.subject(),
								theStmt.predicate(),
								theStmt.object(),
								aNamedGraph)));
			}

        // A single iterator is returned directly rather than wrapped by concat.
        return aIterators.size() == 1 ? aIterators.get(0) : Iterators.concat(aIterators.iterator());
      }
    };

	/**
	 * Each node contributes its whole expression as one element.
	 */
	private static final Function<Proof, Iterator<Axiom>> EXPR_FUNC = theNode -> Iterators.singletonIterator(theNode.getExpression());

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Children are left out of the hash; this stays consistent with equals because equal
		// proofs also have equal axioms and types.
		result = prime * result + ((getAxiom() == null) ? 0 : getAxiom().hashCode());
		result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;

		if (obj instanceof AbstractProof) {
			final AbstractProof other = (AbstractProof) obj;
			return Objects.equal(getAxiom(), other.getAxiom()) &&
			       getType() == other.getType() &&
			       getChildren().equals(other.getChildren());
		}

		return false;
	}

	@Override
	public String toString(Iterable<Namespace> theNamespaces) {
		return ProofWriter.toString(theNamespaces, this);
	}

	@Override
	public String toString() {
		return ProofWriter.toString(this);
	}
}
