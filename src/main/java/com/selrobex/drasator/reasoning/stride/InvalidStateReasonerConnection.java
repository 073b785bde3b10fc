/*
 * Keeps a RuntimeException and rethrows it from applyRewriters, so the failure surfaces only when
 * a query optimization pipeline is built with this connection. Lifecycle calls do nothing,
 * consistency is reported true, schema and rewritings are empty, the explainer is null and opening
 * an equality index connection throws UnsupportedOperationException.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A ReasonerConnection representing an invalid state: applying rewriters throws the stored exception,
 * while the other operations are no-ops or return empty results.
 */
public final class InvalidStateReasonerConnection implements ReasonerConnection {

	private final RuntimeException errorMsg;

	public InvalidStateReasonerConnection(RuntimeException theErrorMsg) {
		this.errorMsg = theErrorMsg;
	}

	@Override
	public void prepare() throws ReasoningException {
		//No op
	}

	@Override
	public void begin() throws ReasoningException {
		//No op
	}

	@Override
	public void commit() throws ReasoningException {
		//No op
	}

	@Override
	public void rollback() throws ReasoningException {
		//No op
	}

	@Override
	public boolean isConsistent(final Collection<IRI> theActiveGraphs) {
		// Reports consistency without checking anything, so callers proceed as far as rewriting
		// before the stored error is thrown.
		return true;
	}

	@Override
	public void performReasoning() throws ReasoningException {
	}

	@Override
	public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		// The same instance is thrown on every call, so its stack trace shows where it was
		// created, not this call site.
		throw errorMsg;
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		return ImmutableSet.of();
	}

	@Override
	public void close() {

	}

	@Override
	public ReasonerExplainer getExplainer() {
		// Callers get null here and must handle the absence of an explainer.
		return null;
	}

	@Override
	public Iterable<Statement> getSchema() {
		return ImmutableList.<Statement>of();
	}

	@Override
	public EqualityIndexConnection openEqualityIndexConnection() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setExternalEmptyTermChecker(final EmptyTermChecker externalEmptyPredicateChecker) {

	}
}
