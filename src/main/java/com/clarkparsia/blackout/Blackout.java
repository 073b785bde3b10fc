/*
 * Rewrites query clauses against one clausified ontology and an empty-term checker, both fixed at
 * construction. Each rewrite call builds a new ClauseRewriterPipeline from these two fields and
 * passes it the query as a one-clause set, together with the options and the cancel check. The
 * clause set that comes back is wrapped in a RewritingResult. The overload without options passes
 * RewriterOptions.DEFAULT.
 */
package com.clarkparsia.blackout;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites queries against the clauses of an ontology: the query clause and the ontology's clauses go through the
 * rewriting pipeline (pruning, saturation, unfolding, condensation, views), and the result holds the union of
 * conjunctive queries and the clauses that are still needed to answer it.
 */
public final class Blackout {

	private final ClausificationResult mClausificationResult;

	private final EmptyTermChecker mEmptyTermChecker;

	public Blackout(final ClausificationResult theClausificationResult, final EmptyTermChecker theEmptyTermChecker) {
		mClausificationResult = theClausificationResult;
		mEmptyTermChecker = theEmptyTermChecker;
	}

	public ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

	/**
	 * Rewrites the query with the default rewriter options.
	 */
	public RewritingResult rewrite(final Clause theQuery, final CancelCheck theCancelCheck) {
		return rewrite(theQuery, RewriterOptions.DEFAULT, theCancelCheck);
	}

	public RewritingResult rewrite(final Clause theQuery, final Options theOptions, final CancelCheck theCancelCheck) {
		final ClauseRewriterPipeline aPipeline = new ClauseRewriterPipeline(mClausificationResult, mEmptyTermChecker);

		// The inner hash set only carries the single query clause. The outer insertion-ordered
		// copy is the clause set that the pipeline works on.
		return new RewritingResult(aPipeline.rewrite(Sets.newLinkedHashSet(Sets.newHashSet(theQuery)), theOptions, theCancelCheck));
	}
}
