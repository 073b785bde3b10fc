/*
 * Collects explanation settings into one Options object through chainable setters, and hands those
 * options with the stored expression to the subclass's proofs(E, Options) when proofs are
 * requested. Every setter changes the same options and returns this, so settings accumulate across
 * calls.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.collect.Iterables;

public abstract class AbstractDrasatorExplainer<E> implements DrasatorExplainer {

	/**
	 * Shared by all setters and passed to every proofs call.
	 */
	private final Options mOptions = Options.create();

	private final E mExpression;

	protected AbstractDrasatorExplainer(final E theExpression) {
		mExpression = theExpression;
	}

    @Override
    public DrasatorExplainer countLimit(final int theLimit) {
        mOptions.set(ReasonerExplainerOptions.COUNT_LIMIT, theLimit);

        return this;
    }

    @Override
    public DrasatorExplainer timeLimit(final long theLimit, final TimeUnit theUnit) {
        // Stored in milliseconds whatever unit is given, e.g. timeLimit(2, TimeUnit.SECONDS)
        // stores 2000.
        mOptions.set(ReasonerExplainerOptions.TIME_LIMIT_MS, theUnit.toMillis(theLimit));

        return this;
    }

    @Override
    public DrasatorExplainer computeNamedGraphs() {
        mOptions.set(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS, true);

        return this;
    }

    @Override
    public DrasatorExplainer mergeExplanations() {
        mOptions.set(ReasonerExplainerOptions.MERGE_EXPLANATIONS, true);

        return this;
    }

    @Override
    public DrasatorExplainer activeGraphs(final Collection<IRI> theActiveGraphs) {
        mOptions.set(ReasonerExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);

        return this;
    }

	@Override
	public Iterable<Proof> proofs() throws DrasatorException {
		return proofs(mExpression, mOptions);
	}

	@Override
	public Proof proof() throws DrasatorException {
		// show only the first proof found
		countLimit(1);

		// Returns null when no proof is found; the count limit of 1 set above stays in the shared
		// options.
		return Iterables.getFirst(proofs(mExpression, mOptions), null);
	}

	protected abstract Iterable<Proof> proofs(final E theExpression,
	                                          final Options theOptions) throws DrasatorException;
}
