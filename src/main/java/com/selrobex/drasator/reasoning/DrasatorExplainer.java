/*
 * Declares an explainer that is set up through chained calls, each returning a DrasatorExplainer,
 * and then asked for explanations through proofs() or proof(), either of which may throw
 * DrasatorException.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * An interface for explaining an inference.
 */
public interface DrasatorExplainer {
	/**
	 * Shared constant axiom built from an empty list of statements.
	 */
	Axiom INCONSISTENCY = Axioms.fromStatements();

	DrasatorExplainer countLimit(int theMaxCount);

	DrasatorExplainer timeLimit(long theTimeout, TimeUnit theUnit);

	DrasatorExplainer computeNamedGraphs();

	DrasatorExplainer mergeExplanations();

	DrasatorExplainer activeGraphs(Collection<IRI> theGraphs);

	Iterable<Proof> proofs() throws DrasatorException;

	Proof proof() throws DrasatorException;
}
