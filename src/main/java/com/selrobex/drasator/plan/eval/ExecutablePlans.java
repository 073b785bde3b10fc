/*
 * Static helpers that create executable plans through ExecutablePlanFactory and run them as
 * select, graph or ask results. Each execute helper first requires an open connection. Select and
 * graph results take the execution context's close method as a callback and turn failures into
 * QueryExecutionFailure. Ask stops at the first solution with positive multiplicity. getMappings
 * reaches the mapping dictionary through the plan connection's index connection.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;

import java.util.Optional;
import java.util.function.Function;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

public final class ExecutablePlans {
	/**
	 * Passed as the second callback to the result wrappers, so nothing extra runs there.
	 */
	private static final Runnable NO_OP = () -> {};
	/**
	 * A QueryExecutionFailure is returned as itself; any other exception is wrapped in a new one,
	 * so callers see a single failure type.
	 */
	private static final Function<Exception,RuntimeException> DEFAULT_ERR_PROPAGATE = err -> (err instanceof QueryExecutionFailure) ? (QueryExecutionFailure) err : new QueryExecutionFailure(err);

	private ExecutablePlans() {
		// Throwing here also blocks instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Creates a new executable plan
	 * @param theConnection the connection
	 * @param thePlan the plan
	 * @return an executable plan
	 */
	public static ExecutablePlan create(ConnectableConnection theConnection, Plan thePlan) {
		return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan));
	}

	public static ExecutablePlan create(ConnectableConnection theConnection, Plan thePlan, Options theOptions) {
		return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan, theOptions));
	}

	/**
	 * Unlike the other overloads, this one sets all options, an active graph cache for the plan's
	 * dataset and the given memory context on the execution context.
	 */
	public static ExecutablePlan create(final ConnectableConnection theConnection, final Plan thePlan, final Options theOptions, final MemoryContext theMemCxt) {
		return ExecutablePlanFactory.Instance.create(ExecutionContext.builder(theConnection, thePlan)
		                                                             .setAll(theOptions)
		                                                             .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
		                                                             .memoryContext(theMemCxt)
		                                                             .build());
	}

	/**
	 * Runs through the optimizer and plan cache, which needs the connection to be viewable as an
	 * index connection.
	 */
	public static ExecutablePlan createOptimized(final ConnectableConnection theConnection, final Plan thePlan) throws ExecutionException {
		return ExecutablePlanFactory.Instance.createOptimized(ExecutionContext.create(theConnection, thePlan));
	}

	/**
	 * Convenience method for executing a {@link ExecutablePlan} which is a SELECT query
	 * @param thePlan the executable plan
	 * @return the result of the query
	 */
	@VisibleForTesting
	public static SelectQueryResult executeSelect(ExecutablePlan thePlan) throws ExecutionException {
		// checkState throws IllegalStateException when the connection is closed.
		Preconditions.checkState(thePlan.getConnection().isOpen());

		// Names come from the plan's projection node, or are empty when there is none.
		ImmutableList<String> aProjectionVariables = getProjectionVariables(thePlan);
		ExecutionContext execCxt = thePlan.getExecutionContext();
		// execute runs the context's preexecute step and returns a query-root operator, which is
		// fed to the result in batches.
		return new IteratorAsTupleQueryResult(BatchedBindingSetIterator.create(thePlan.execute()), aProjectionVariables, execCxt::close, NO_OP, DEFAULT_ERR_PROPAGATE);
	}

	/**
	 * Convenience method for executing a {@link ExecutablePlan} which is a CONSTRUCT or DESCRIBE query
	 * @param thePlan the executable plan
	 * @return the result of the query
	 */
	@VisibleForTesting
	public static GraphQueryResult executeGraph(ExecutablePlan thePlan) throws ExecutionException {
		Preconditions.checkState(thePlan.getConnection().isOpen());
		ExecutionContext execCxt = thePlan.getExecutionContext();
		return new IteratorAsGraphQueryResult(OpBasedStatementIterator.fromExecutablePlan(thePlan), Namespaces.DEFAULT, execCxt::close, NO_OP, DEFAULT_ERR_PROPAGATE );
	}

	/**
	 * Convenience method for executing a {@link ExecutablePlan} which is a ASK query
	 * @param thePlan the executable plan
	 * @return the result of the query
	 */
	@VisibleForTesting
	public static BooleanQueryResult executeAsk(ExecutablePlan thePlan) throws ExecutionException {
		Preconditions.checkState(thePlan.getConnection().isOpen());

		// Try-with-resources closes the iterator on both the early return and the final one.
		try (SolutionIterator<?> aIter = thePlan.execute()) {
			while (aIter.hasNext()) {
				// Solutions with multiplicity zero are skipped; for multiplicities 0 then 2, the
				// answer is true on the second solution.
				if (((Solution) aIter.next()).getMultiplicity() > 0) {
					return new BooleanQueryResultImpl(true);
				}
			}
			return new BooleanQueryResultImpl(false);
		}
	}

	/**
	 * Returns an immutable list, empty when the plan has no projection node.
	 */
	private static ImmutableList<String> getProjectionVariables(ExecutablePlan thePlan) {
		Optional<Projection> aProj = PlanNodes.projectionOf(thePlan.getPlan().getNode());
		if (aProj.isPresent()) {
			Function<Integer, String> varName = thePlan.getPlan()
					.getVarInfo()::getName;
			return aProj.get().getProjectedVariables().stream().map(varName).collect(ImmutableList.toImmutableList());
		}
		else {
			return ImmutableList.of();
		}
	}

	/**
	 * Get the mappings provided by {@code theExecutablePlan}'s connection
	 */
	public static MappingDictionary getMappings(final ExecutablePlan theExecutablePlan) {
		// Throws IllegalStateException rather than failing on an empty Optional when the
		// connection has no index connection.
		Optional<IndexConnection> aIdxConn = theExecutablePlan.getConnection().as(IndexConnection.class);
		if (aIdxConn.isPresent()) {
			return aIdxConn.get().getReader().getMappings();
		}
		throw new IllegalStateException("Cannot obtain an index connection to access the mapping dictionary");
	}
}
