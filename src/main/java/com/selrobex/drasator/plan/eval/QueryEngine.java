/*
 * Plans queries against one transactional connection, turns each plan into an executable plan and
 * wraps its solutions as a lazy ASK, graph, select or path result, or runs updates and
 * explanations eagerly. Public entry points build a plan supplier through planFor and most funnel
 * into the seven-argument executePlan. That method starts a read transaction when none is active
 * and calls getExecutablePlan, which swaps a per-query mapping dictionary into the index
 * connection and builds the execution context. It then passes commit, rollback and close callbacks
 * to the result. Only a transaction started by the engine is ever committed or rolled back by it,
 * and the transaction must be open before getExecutablePlan runs.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsBooleanQueryResult;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsPathQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableConnection;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableRWConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MMQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.SimpleQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.SizeThresholdFallbackDictionary;
import com.selrobex.drasator.index.dictionary.TransientDelegatingQueryMappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedPathIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.eval.profiler.ProfiledBooleanQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledGraphQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledSelectQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionContext;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionMonitor;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.plan.eval.profiler.ProfilingStatementIterator;
import com.selrobex.drasator.plan.eval.profiler.RootProfilerData;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * The main interface for planning and executing queries.
 */
public final class QueryEngine {

	/**
	 * Picks, in getMappingDictionaryFactory, whether a query-scoped dictionary is layered over the
	 * index mappings (ENABLED) or a transient delegate of the index mappings is used as is
	 * (DISABLED).
	 */
	public enum QueryDictionaryUsage {
		ENABLED,
		DISABLED
	}

	/** Enable the query dictionary. */
	private static final QueryDictionaryUsage USE_QUERY_DICTIONARY = QueryDictionaryUsage.ENABLED;

	/** Disable the query dictionary */
	private static final QueryDictionaryUsage NO_QUERY_DICTIONARY  = QueryDictionaryUsage.DISABLED;

	/** Enable the query optimizer */
	private static final boolean DO_OPTIMIZE = true;

	/** Disable the query optimizer */
	private static final boolean DO_NOT_OPTIMIZE = false;

	/**
	 * Passed as theProfile; when true, getExecutablePlan wraps the monitor in a
	 * ProfilingExecutionMonitor and createExecutionContext returns a ProfilingExecutionContext,
	 * which is what lets the profile methods cast the context.
	 */
	private static final boolean WITH_PROFILE = true;

	private static final boolean NO_PROFILER = false;

	/**
	 * Shared by every call: transactions are begun, committed and rolled back on it, and
	 * getExecutablePlan requires an IndexConnection view of it.
	 */
	private final TransactionalConnectableConnection mConnection;

	private final ServiceRegistry mServiceRegistry;

	/**
	 * May be null; in that case getMappingDictionaryFactory never adds the memory-backed fallback
	 * dictionary.
	 */
	private final MemoryContext mMemoryContext;

	private final GraphFilter mFilter;

	/**
	 * Merged with the connection properties for planning, copied into every execution context and
	 * handed to the size-threshold dictionary.
	 */
	private final Options mOptions;

	private final GraphMapper mGraphMapper;

	public QueryEngine(ConnectableConnection theConn,
	                   MemoryContext theMemoryContext,
	                   ServiceRegistry theServiceRegistry,
	                   GraphFilter theFilter,
	                   GraphMapper theGraphMapper,
	                   Options theOptions) {

		// The cast below relies on this check; a non-transactional connection fails here with
		// IllegalArgumentException instead of a ClassCastException.
		Preconditions.checkArgument(theConn instanceof TransactionalConnectableConnection, "Query engine must operate on transactional connections");

		this.mConnection = (TransactionalConnectableConnection) theConn;
		this.mServiceRegistry = theServiceRegistry;
		this.mOptions = theOptions;
		this.mFilter = theFilter;
		this.mMemoryContext = theMemoryContext;
		this.mGraphMapper = theGraphMapper;
	}

	public MemoryContext getMemoryContext() {
		return mMemoryContext;
	}

	/**
	 *
	 * @param theQuery the query to explain the plan for
	 * @param theVerbose whether to produce a verbose explanation
	 * @return a string representation of the explained plan
	 */
	public String explain(Query<?> theQuery, boolean theVerbose) throws ExecutionException {
		assertOpen();
		// A read-only transaction; needsTx is true only when this call opened it, and only then is
		// it committed or rolled back here.
		boolean needsTx = beginIfNeeded(false);
		ExecutionContext aContext = null;

		try {
			// The plan is optimized unless the query is itself a plan query; see
			// getExecutablePlanForExplain.
			ExecutablePlan aExecPlan = getExecutablePlanForExplain(theQuery);
			aContext = aExecPlan.getExecutionContext();

			String aResult = aExecPlan.explain(getNamespaces(theQuery), theVerbose);
			if (needsTx) {
				// Commits only after the explanation text has been built, so a failure while
				// explaining still rolls back.
				mConnection.commit();
			}
			return aResult;
		}
		catch (Throwable t) {
			// Notifies the monitor, closes the context if one was created, and rolls back a
			// transaction this call started, then throws an ExecutionException.
			throw handleError(aContext, theQuery.getMonitor(), t, needsTx);
		}
		finally {
			// The execution context exists only to produce the explanation, so it is closed on
			// success and on failure alike.
			AutoCloser.close(aContext);
		}
	}

	/**
	 * Evaluate the given query and return an iterator over the results
	 *
	 * @param theQuery the query to be executed
	 * @return an iterator over the results
	 * @throws ExecutionException
	 */
	public BooleanQueryResult executeAsk(ReadQuery<BooleanQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		return executeAskPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	/**
	 * Evaluate the given query and return an iterator over the results
	 *
	 * @param theGetPlan the plan that is to be evaluated
	 * @return an iterator over the results
	 * @throws ExecutionException
	 */
	public BooleanQueryResult executeAskPlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler) throws ExecutionException {
		// Goes through the public executePlan, which means optimization on, query dictionary on,
		// profiling off.
		return executePlan(theGetPlan, theMonitor, theHandler, this::createBooleanQueryResult);
	}

	/**
	 * Evaluates a boolean (ASK) query, profiling its execution.
	 *
	 * @param theQuery query to be executed
	 * @return profiled query result; <em> results must be closed after use!</em>
	 * @throws ExecutionException
	 * 			  if there was an error evaluating the query
	 */
	public ProfiledBooleanQueryResult profileAsk(ReadQuery<BooleanQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		// Optimization is turned off for plan queries, and profiling is on, so the context below
		// is a ProfilingExecutionContext and the cast holds.
		return executePlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler,
			 (thePlan, theOnEnd, theOnSuccess, theOnFailure) -> {
				 ProfilingResults aProfilingData = ((ProfilingExecutionContext) thePlan.getExecutionContext()).getProfilingResults();
				 return new ProfiledBooleanQueryResult(
						  thePlan.getPlan(),
						  aProfilingData,
						  createBooleanQueryResult(thePlan, theOnEnd, theOnSuccess, theOnFailure));
		 }, !PlanContext.isQueryPlan(theQuery), WITH_PROFILE);
	}

	/**
	 * Create a {@link BooleanQueryResult} over the solutions derived from evaluating the execution plan
	 *
	 * @param thePlan the plan to evaluate
	 * @return a {@link BooleanQueryResult}
	 */
	private BooleanQueryResult createBooleanQueryResult(ExecutablePlan thePlan, OnQueryEnd theOnEnd, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		// Each solution becomes true when its multiplicity is above zero, e.g. a solution with
		// multiplicity 0 maps to false and one with multiplicity 3 to true.
		return new IteratorAsBooleanQueryResult(CloseableIterator.transform(thePlan.execute(),
																			 (theSolution) -> theSolution.getMultiplicity() > 0),
												  theOnEnd::handle,
												  theOnSuccess,
												  theOnFailure);
	}

	public GraphQueryResult executeGraph(final ReadQuery<GraphQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		// Namespaces come from the prefixes in the query text and are handed to the graph result.
		return executeGraphPlan(() -> planFor(theQuery), getNamespaces(theQuery), theQuery.getMonitor(), theHandler, USE_QUERY_DICTIONARY);
	}

	public GraphQueryResult executeGraphPlan(Supplier<Plan> theGetPlan, Iterable<Namespace> theNamespaces, ExecutionMonitor theMonitor, OnQueryEnd theHandler, QueryDictionaryUsage theUseQueryDictionary) throws ExecutionException {
		// Unlike the other read paths, the caller decides here whether the query dictionary is
		// used.
		return executePlan(theGetPlan,
							theMonitor,
							theHandler,
							(thePlan, theOnEnd, theOnSuccess, theOnFailure) ->
								 createGraphQueryResult(thePlan, theNamespaces, theOnEnd, theOnSuccess, theOnFailure),
							DO_OPTIMIZE,
							theUseQueryDictionary,
							NO_PROFILER);
	}

	private <T, QR extends QueryResult<T>> QR executePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler, QueryResultFunction<QR> theGetQueryResult, boolean theOptimizePlan, boolean theProfile) throws ExecutionException {
		// Fills in the query-dictionary default for the profile methods and for callers that
		// choose optimization themselves.
		return executePlan(theGetPlan, theMonitor, theHandler, theGetQueryResult, theOptimizePlan, USE_QUERY_DICTIONARY, theProfile);
	}

	/**
	 * Evaluate a query, profiling its execution.
	 *
	 * @param theQuery query to execute
	 * @return profiled query result; <em> results must be closed after use!</em>
	 * @throws ExecutionException
	 * 			  if there was an error evaluating the query
	 */
	public ProfiledGraphQueryResult profileGraph(final ReadQuery<GraphQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		// Same flow as profileAsk; the root profiler data is passed to the statement iterator so
		// statement production is recorded in the profile.
		return executePlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler,
			 (thePlan, theOnEnd, theOnSuccess, theOnFailure) -> {
				 ProfilingResults profilingData = ((ProfilingExecutionContext) thePlan.getExecutionContext()).getProfilingResults();
				 return new ProfiledGraphQueryResult(thePlan.getPlan(),
													  profilingData,
													  createProfilingGraphQueryResult(thePlan,
																							getNamespaces(theQuery),
																							theOnEnd,
																							theOnSuccess,
																							theOnFailure,
																							profilingData.getRootProfilerData()));
		 },!PlanContext.isQueryPlan(theQuery), WITH_PROFILE);
	}

	/**
	 * Create a {@link GraphQueryResult} over the statements derived from evaluating the execution plan
	 *
	 * @param thePlan the plan to evaluate
	 * @return a {@link GraphQueryResult}
	 */
	private GraphQueryResult createGraphQueryResult(ExecutablePlan thePlan, Iterable<Namespace> theNamespaces, OnQueryEnd theOnEnd, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		// OpBasedStatementIterator turns the plan's solutions into statements.
		return new IteratorAsGraphQueryResult(OpBasedStatementIterator.fromExecutablePlan(thePlan), theNamespaces, theOnEnd::handle, theOnSuccess, theOnFailure);
	}

	/**
	 * Create a profiled {@link GraphQueryResult} over the statements derived from evaluating the execution plan
	 *
	 * @param thePlan the plan to evaluate
	 * @return a {@link GraphQueryResult}
	 */
	private GraphQueryResult createProfilingGraphQueryResult(ExecutablePlan thePlan,
																			   Iterable<Namespace> theNamespaces,
																			   OnQueryEnd theOnEnd,
																			   Runnable theOnSuccess,
																			   Function<Exception, RuntimeException> theOnFailure,
																			   RootProfilerData theProfilerData) {
		// The iterator gets the plan's mappings and variable info so it can turn solutions into
		// statements while recording into the given profiler data.
		return new IteratorAsGraphQueryResult(new ProfilingStatementIterator(thePlan.execute(),
																							  ExecutablePlans.getMappings(thePlan),
																							  thePlan.getPlan().getVarInfo(),
																							  theProfilerData),
															  theNamespaces,
															  theOnEnd::handle,
															  theOnSuccess,
															  theOnFailure);
	}

	/**
	 * Begins a transaction if there is no active transaction
	 *
	 * @return {@code true} if a new transaction was started
	 */
	private boolean beginIfNeeded(boolean willWrite) {
		// An already active transaction belongs to the caller; returning false stops this engine
		// from committing or rolling it back.
		if (mConnection.isTransactionActive()) {
			return false;
		}

		// A random UUID names the new transaction; willWrite is true only on the update path.
		mConnection.begin(UUID.randomUUID(), willWrite);

		return true;
	}

	/**
	 * Always throws; the ExecutionException return type only lets callers write "throw
	 * handleError(...)" so the compiler sees the branch end.
	 */
	private ExecutionException handleError(final ExecutionContext context, final ExecutionMonitor monitor, final Throwable err, final boolean rollback) throws ExecutionException {
		throw handleError(err, ()-> monitor.exceptionTriggered(err), context,
							 () -> {
								 // Skips the rollback when the transaction has already ended, e.g.
								 // after a commit that completed before the failure.
								 if (rollback && mConnection.isTransactionActive()) {
									 mConnection.rollback();
								 }
							 });
	}

	/**
	 * Used when no execution context exists yet, so the caller's OnQueryEnd handler is invoked
	 * directly to signal that the query ended.
	 */
	private ExecutionException handleError(final OnQueryEnd handler, final ExecutionMonitor monitor, final Throwable err, final boolean rollback) throws ExecutionException {

		throw handleError(err,
							 () -> monitor.exceptionTriggered(err),
							 () -> {
								 if (rollback && mConnection.isTransactionActive()) {
									 mConnection.rollback();
								 }
							 },
							 handler::handle);
	}

	private ExecutionException handleError(Throwable err, AutoCloseable... closeables) throws ExecutionException {
		// Each closeable is closed and any failure while closing is attached to err as a
		// suppressed exception instead of replacing it.
		AutoCloser.close(err::addSuppressed, closeables);

		// An ExecutionException is rethrown unchanged; any other throwable is wrapped once below.
		Throwables.throwIfInstanceOf(err, ExecutionException.class);

		throw new ExecutionException(err);

	}

	/**
	 * Evaluate a query considered as a path query, throwing an {@link ExecutionException}
	 * if the query is not a valid path query.
	 *
	 * @throws ExecutionException
	 */
	public PathQueryResult executePath(ReadQuery<PathQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		return executePathPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	public PathQueryResult executePathPlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler) throws ExecutionException {
		// Does not go through executePlan because the path result needs start, end and edge
		// variable lists taken from the path node.
		assertOpen();

		final boolean needsTx = beginIfNeeded(false);

		// The result calls onSuccess when it completes normally, which commits only a transaction
		// started here.
		Runnable onSuccess = needsTx ? mConnection::commit : () -> {};
		Function<Exception, RuntimeException> onError = (err) -> {
			if (needsTx && mConnection.isTransactionActive()) {
				// A rollback failure is attached to the original error as suppressed.
				AutoCloser.close(err::addSuppressed, mConnection::rollback);
			}

			// QueryExecutionFailure passes through as is; every other exception is wrapped in one.
			return err instanceof QueryExecutionFailure ? (QueryExecutionFailure) err : new QueryExecutionFailure(err);
		};

		ExecutionContext aContext = null;
		try {
			// This plan is used only to find the path node and variable names; getExecutablePlan
			// calls the supplier again for the plan it executes.
			Plan aOrigPlan = theGetPlan.get();

			// Throws ExecutionException before any execution context exists when the plan has no
			// path node.
			PathPlanNode aPathPlanNode = findPathNode(aOrigPlan);

			ExecutablePlan aExecutablePlan = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(USE_QUERY_DICTIONARY), DO_OPTIMIZE);
			aContext = aExecutablePlan.getExecutionContext();

			final PlanVarInfo aVarInfo = aOrigPlan.getVarInfo();

			final List<String> aPathStartVars = Lists.newArrayListWithExpectedSize(2);
			final List<String> aPathEndVars = Lists.newArrayListWithExpectedSize(2);

			// Start and end are variable ids in the plan; the result uses their names, looked up
			// in the original plan's variable info.
			int aStart = aPathPlanNode.getPathStart().getVariable();
			String aStartVar = aVarInfo.getName(aStart);
			int aEnd = aPathPlanNode.getPathEnd().getVariable();
			String aEndVar = aVarInfo.getName(aEnd);
			// The path variable stays an integer id because the iteration reads it from the
			// solutions.
			int aPath = aPathPlanNode.getPathVariable().getName();

			// Terminal variables are added after the endpoint name has been looked up; the
			// endpoint itself is inserted at index 0 further down.
			PathTerminal.getPathTerminalVariables(aPathPlanNode.getPathStart(), (v) -> aPathStartVars.add(aVarInfo.getName(v)));
			PathTerminal.getPathTerminalVariables(aPathPlanNode.getPathEnd(), (v) -> aPathEndVars.add(aVarInfo.getName(v)));

			// The iteration consumes the executed plan's solutions and uses the mappings to decode
			// them.
			OpBasedPathIteration aIter = new OpBasedPathIteration(aExecutablePlan.execute(), aPath, aStartVar, aEndVar, aPathStartVars, aPathEndVars, ExecutablePlans.getMappings(aExecutablePlan), aVarInfo);

			// the edge variables are all the variables on the path with the endpoints removed
			List<String> aEdgeVars = aPathPlanNode.getPath()
													.getAllVars()
													.stream()
													.filter((v) -> v != aStart && v != aEnd)
													.map(aVarInfo::getName)
													.collect(Collectors.toList());

			// put the path endpoints in front of the terminal variables and around the edge variables
			aPathStartVars.add(0, aStartVar);
			// After these inserts each list starts with its endpoint, e.g. start s with terminal
			// variable t gives [s, t].
			aPathEndVars.add(0, aEndVar);

			// Worked example: with path variables s, p, e where s is the start and e the end, the
			// filter leaves [p], and these two lines make it [s, p, e].
			aEdgeVars.add(0, aStartVar);
			aEdgeVars.add(aEndVar);

			// Effectively final copy of aContext so the close callback lambda can capture it.
			final ExecutionContext execCxt = aContext;

			// When the result ends, the execution context is closed and then the caller's handler
			// runs, through one AutoCloser call.
			return new IteratorAsPathQueryResult(aIter,
												 aPathStartVars,
												 aPathEndVars,
												 aEdgeVars,
												 () -> AutoCloser.close(execCxt, theHandler::handle),
												 onSuccess,
												 onError);
		}
		catch (Throwable t) {
			// Any failure before the result is returned closes the context, if created, and rolls
			// back a transaction started here.
			throw handleError(aContext, theMonitor, t, needsTx);
		}
	}

	/**
	 * Evaluate the given query and return an iterator over the results
	 *
	 * @param theQuery the query to be executed
	 * @return an iterator over the results
	 * @throws ExecutionException
	 */
	public SelectQueryResult executeSelect(ReadQuery<SelectQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		return executeSelectPlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler);
	}

	/**
	 * Evaluate the given query and return an iterator over the results
	 *
	 * @param theGetPlan the plan that is to be evaluated
	 * @return an iterator over the results
	 * @throws ExecutionException
	 */
	public SelectQueryResult executeSelectPlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler) throws ExecutionException {
		// Optimized, query dictionary on, no profiling.
		return executePlan(theGetPlan, theMonitor, theHandler, this::createSelectQueryResult);
	}

	/**
	 * Evaluates a query that is a SPARQL plan unparsed, profiling its execution.
	 * The plan is only optimized if the query is not a plan query.
	 *
	 * @param theQuery the query to be executed
	 * @return a {@link ProfiledSelectQueryResult} of the results
	 * @throws ExecutionException
	 */
	public ProfiledSelectQueryResult profilePlanQuery(final ReadQuery<SelectQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		// Optimization is skipped for plan queries; the result shape matches profileSelect.
		return executePlan(() -> planFor( theQuery), theQuery.getMonitor(), theHandler,
			 (thePlan, theOnEnd, theOnSuccess, theOnFailure) -> {
				 ProfilingResults profilingData = ((ProfilingExecutionContext) thePlan.getExecutionContext()).getProfilingResults();
				 return new ProfiledSelectQueryResult(
						  thePlan.getPlan(),
						  profilingData,
						  createProfilingSelectQueryResult(thePlan,
															theOnEnd,
															theOnSuccess,
															theOnFailure,
															profilingData.getRootProfilerData()));
		 },
			 !PlanContext.isQueryPlan(theQuery), WITH_PROFILE);
	}

	/**
	 * Create a {@link SelectQueryResult} over the solutions derived from evaluating the execution plan
	 *
	 * @param thePlan the plan to evaluate
	 * @param theOnEnd handler to be invoked upon query termination
	 * @return a {@link SelectQueryResult}
	 */
	private SelectQueryResult createSelectQueryResult(ExecutablePlan thePlan, OnQueryEnd theOnEnd, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		// Solutions are grouped into binding sets by BatchedBindingSetIterator, and the projection
		// variables give the binding names of the tuple result.
		return new IteratorAsTupleQueryResult(BatchedBindingSetIterator.create(thePlan.execute()),
														  thePlan.getProjectionVariables(),
														  theOnEnd::handle,
														  theOnSuccess,
														  theOnFailure);
	}


	private SelectQueryResult createProfilingSelectQueryResult(ExecutablePlan thePlan,
																			 OnQueryEnd theOnEnd,
																			 Runnable theOnSuccess,
																			 Function<Exception, RuntimeException> theOnFailure,
																			 RootProfilerData theProfilerData) {
		// The profiler data is passed to the batching iterator so result production is recorded in
		// the profile.
		return new IteratorAsTupleQueryResult(BatchedBindingSetIterator.create(thePlan.execute(), theProfilerData),
														  thePlan.getProjectionVariables(),
														  theOnEnd::handle,
														  theOnSuccess,
														  theOnFailure);
	}

	public <T, QR extends QueryResult<T>> QR executePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler, QueryResultFunction<QR> theGetQueryResult) throws ExecutionException {
		// Public entry used by the ASK and select paths: optimizes the plan, uses the query
		// dictionary and skips profiling.
		return executePlan(theGetPlan, theMonitor, theHandler, theGetQueryResult, DO_OPTIMIZE, NO_PROFILER);
	}

	private <T, QR extends QueryResult<T>> QR executePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, OnQueryEnd theHandler, QueryResultFunction<QR> theGetQueryResult, boolean theOptimizePlan, QueryDictionaryUsage theUseQueryDictionary, boolean theProfile) throws ExecutionException {

		assertOpen();

		// Read-only; updates use executeUpdatePlan, which opens a write transaction.
		final boolean needsTxn = beginIfNeeded(false);
		Runnable onSuccess = needsTxn ? mConnection::commit : () -> {};
		// Runs when the result fails: rolls back a transaction this call started and normalizes
		// the error to a QueryExecutionFailure.
		Function<Exception, RuntimeException> onFailure = (err) -> {
			if (needsTxn && mConnection.isTransactionActive()) {
				AutoCloser.close(err::addSuppressed, mConnection::rollback);
			}

			return err instanceof QueryExecutionFailure ? (QueryExecutionFailure) err : new QueryExecutionFailure(err);
		};

		ExecutablePlan executable;
		try {
			// Failures here occur before an execution context exists, so the handler variant tells
			// theHandler directly that the query ended.
			executable = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(theUseQueryDictionary), theOptimizePlan, theProfile);
		}
		catch (Throwable t) {
			throw handleError(theHandler, theMonitor, t, needsTxn);
		}

		ExecutionContext execCxt = executable.getExecutionContext();
		try {
			// The result is lazy: the transaction stays open after this returns, is committed
			// through onSuccess, and the context is closed when the result reports its end.
			return theGetQueryResult.apply(executable, OnQueryEnd.both(execCxt::close, theHandler), onSuccess, onFailure);
		}
		catch (Throwable t) {
			// If building the result fails, the context is closed and a transaction started here
			// is rolled back.
			throw handleError(execCxt, theMonitor, t, needsTxn);
		}
	}

	/**
	 * Evaluates a SELECT query, profiling its execution.
	 *
	 * @param theQuery query to be executed
	 * @return profiled query result; <em> results must be closed after use!</em>
	 * @throws ExecutionException
	 * 			  if there was an error evaluating the query
	 */
	public ProfiledSelectQueryResult profileSelect(ReadQuery<SelectQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		return executePlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler,
			 (thePlan, theOnEnd, theOnSuccess, theOnFailure) -> {
				 ProfilingResults results = ((ProfilingExecutionContext) thePlan.getExecutionContext()).getProfilingResults();
				 return new ProfiledSelectQueryResult(thePlan.getPlan(),
													   results,
													   createProfilingSelectQueryResult(thePlan,
																						 theOnEnd,
																						 theOnSuccess,
																						 theOnFailure,
																						 results.getRootProfilerData()));
		 },!PlanContext.isQueryPlan(theQuery), WITH_PROFILE);
	}

	/**
	 * Execute an update plan.  If successful and the transaction was started here, it will be committed
	 *
	 * @param theGetPlan supplier of the update plan to execute
	 * @throws ExecutionException If there is an error precompiling the query, or running the query.
	 *                            If this exception is thrown, a transaction started here will have been rolled back.
	 */
	private void executeUpdatePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor) throws ExecutionException {

		assertOpen();

		// Updates need a write transaction; a caller's active transaction is reused and left for
		// the caller to finish.
		final boolean needsTx = beginIfNeeded(true);

		ExecutablePlan executable = null;
		try {
			// Updates never use the query dictionary, so a transient delegating dictionary over
			// the index mappings is used.
			executable = getExecutablePlan(theGetPlan, theMonitor, getMappingDictionaryFactory(NO_QUERY_DICTIONARY), DO_OPTIMIZE);
			// Draining the iterator is what runs the update; the element count is discarded.
			CloseableIterator.size(executable.execute());

			if (needsTx) {
				// Commits only after every solution has been produced, so a failure midway rolls
				// back all of it.
				mConnection.commit();
			}
		}
		catch (Throwable t) {
			// Updates take no OnQueryEnd handler, so an empty one is passed.
			throw handleError(() -> { }, theMonitor, t, needsTx);
		}
		finally {
			// Null when plan building failed; getExecutablePlan has already closed its own context
			// in that case.
			if (executable != null) {
				AutoCloser.close(executable.getExecutionContext());
			}
		}
	}

	public void executeUpdate(UpdateQuery theQuery) throws ExecutionException {
		 executeUpdatePlan(() -> planFor(theQuery), theQuery.getMonitor());
	}

	public SelectQueryResult executePlanQuery(ReadQuery<SelectQueryResult> theQuery, OnQueryEnd theHandler) throws ExecutionException {
		// The plan is executed as planned, without the optimizer; everything else matches
		// executeSelectPlan.
		return executePlan(() -> planFor(theQuery), theQuery.getMonitor(), theHandler,
								 this::createSelectQueryResult,
								 DO_NOT_OPTIMIZE, USE_QUERY_DICTIONARY,NO_PROFILER);
	}

	private PathPlanNode findPathNode(Plan thePlan) {
		// Looks for the first node of type Path, with the SUBQUERY and SERVICE traversal options
		// passed to the search.
		Optional<PlanNode> aResult = PlanNodes.find(thePlan.getNode(), (n) -> n.getType() == PlanNodeType.Path, EnumSet.of(PlanNodes.Traverse.SUBQUERY, PlanNodes.Traverse.SERVICE));

		// ExecutionException is thrown without a throws clause here and in planFor, so it is
		// unchecked, which is also why plan suppliers can throw it.
		return (PathPlanNode) aResult.orElseThrow(() -> new ExecutionException("Invalid path query or incorrect translation: path operator not found"));
	}

	public Plan planFor(Query<?> theQuery) {
		// Engine options are combined with the connection properties, and the query's parameters,
		// hints and dataset are attached for planning.
		final PlanContext.PlanContextBuilder aBuilder = PlanContext.builder()
				.connection(mConnection)
				.setAll(Options.combine(mOptions, mConnection.getConnectionProperties()))
				.set(Plans.PARAMETERS, theQuery.getParameters())
				.set(Plans.HINTS, theQuery.getHints())
				.set(Plans.DATASET, theQuery.getDataset())
				.services(mServiceRegistry)
				.filter(mFilter)
				.graphMapper(mGraphMapper);

		// Both helpers return -1 for queries that are not ReadQuery instances.
		long aLimit = limit(theQuery);
		long aOffset = offset(theQuery);

		// An update yields -1, so no LIMIT is set; a read query's own limit value, whatever it is,
		// is passed through.
		if (aLimit != -1) {
			aBuilder.set(Plans.LIMIT, aLimit);
		}

		if (aOffset != -1) {
			aBuilder.set(Plans.OFFSET, aOffset);
		}

		// Index namespaces are registered only when the connection can be viewed as a
		// ConnectableIndexConnection.
		mConnection.as(ConnectableIndexConnection.class)
				.map(ConnectableIndexConnection::getNamespaces)
				.ifPresent((theNamespaces) -> theNamespaces.forEach(aBuilder::namespace));

		try {
			return aBuilder.build().planFor(theQuery);
		}
		catch (PlanException e) {
			throw new ExecutionException(e);
		}
	}

	private Function<IndexConnection, QueryMappingDictionary> getMappingDictionaryFactory(QueryDictionaryUsage theUseQueryDictionary) {

		// The factory runs inside getExecutablePlan against the index connection already in a
		// transaction, so one dictionary is built per executable plan.
		return theIdxConn -> {
			MappingDictionary aIndexMappings = theIdxConn.getIndex().getMappings();

			if (theUseQueryDictionary == QueryDictionaryUsage.DISABLED) {
				return new TransientDelegatingQueryMappingDictionary(aIndexMappings);
			}

			// An inlining wrapper is removed before the query dictionary is built on the inner
			// mappings, and wrapIfPossible applies inlining again on top.
			if (aIndexMappings instanceof InliningMappingDictionary) {
				aIndexMappings = ((InliningMappingDictionary) aIndexMappings).delegate();
			}

			QueryMappingDictionary aQueryDictionary = SimpleQueryMappingDictionary.create(aIndexMappings);

			// The memory-backed fallback is added only when a memory context exists and the
			// mappings are not already a memory-backed query dictionary.
			if (mMemoryContext != null && !(aIndexMappings instanceof MMQueryMappingDictionary)) {
				final LanguageHandler aHandler = theIdxConn.getOptions().get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler();
				final boolean aEdgeProperties = theIdxConn.getOptions().get(DatabaseOptions.EDGE_PROPERTIES);
				final MappingDictionary finalAIndexMappings = aIndexMappings;
				// A supplier is passed, so creating the memory-backed dictionary is left to
				// SizeThresholdFallbackDictionary rather than done here.
				final Supplier<MMQueryMappingDictionary> mmDict = () -> MMQueryMappingDictionary.create(mMemoryContext, finalAIndexMappings, aHandler, aEdgeProperties);
				aQueryDictionary = new SizeThresholdFallbackDictionary(aQueryDictionary, mOptions, mmDict);
			}

			return InliningMappingDictionary.wrapIfPossible(aQueryDictionary, theIdxConn.getOptions());
		};
	}

	private ExecutablePlan getExecutablePlanForExplain(Query<?> theQuery) throws ExecutionException {

		// Plan queries are explained as written; others go through the optimizer.
		final boolean aOptimize = !PlanContext.isQueryPlan(theQuery);

		ExplainablePlan aExplainablePlan = ExplainablePlan.create(planFor(theQuery));

		// Each plan from the explainable plan gets its own executable plan and execution context.
		List<ExecutablePlan> aOptimizedPlans = aExplainablePlan
				.getPlans()
				.stream()
				.map(plan -> getExecutablePlan(() -> plan,
														theQuery.getMonitor(),
														getMappingDictionaryFactory(USE_QUERY_DICTIONARY),
														aOptimize))
				.collect(Collectors.toList());

		try {
			// finish combines the optimized plans into one root plan for display.
			final Plan aResultRoot = aExplainablePlan.finish(Lists.transform(aOptimizedPlans, ExecutablePlan::getPlan));
			// Assumes getPlans returned at least one plan; the last plan's context is the one
			// reused.
			final ExecutablePlan aLast = aOptimizedPlans.get(aOptimizedPlans.size() - 1);
			PlanReuseResult aReuseResult = aLast.getExecutionContext().getCachedPlan();

			// The monitor is told execution started before the context is copied.
			aLast.getExecutionContext().getMonitor().executionStarted(aLast.getPlan());
			// The returned plan holds a copy of the last context whose reuse result points at the
			// combined root; the originals are closed in the finally block.
			return new ExecutablePlanImpl(
					 aLast.getExecutionContext().copyFor(PlanReuseResult.copyFor(aReuseResult, aResultRoot)),
					 aLast.getProjectionVariables());
		}
		finally {
			// Every intermediate context is closed, on success as well as on failure.
			AutoCloser.close(Lists.transform(aOptimizedPlans, ExecutablePlan::getExecutionContext));
		}
	}

	@VisibleForTesting
	ExecutablePlan getExecutablePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, Function<IndexConnection, QueryMappingDictionary> theDictionaryFactory, boolean theOptimizePlan) throws ExecutionException {
		// Non-profiling overload.
		return getExecutablePlan(theGetPlan, theMonitor, theDictionaryFactory, theOptimizePlan, false);
	}

	@VisibleForTesting
	ExecutablePlan getExecutablePlan(Supplier<Plan> theGetPlan, ExecutionMonitor theMonitor, Function<IndexConnection, QueryMappingDictionary> theDictionaryFactory, boolean theOptimizePlan, boolean theProfile) throws ExecutionException {
		// A connection with no IndexConnection view cannot execute and fails with
		// ExecutionException.
		IndexConnection aIdxConn = mConnection.as(IndexConnection.class)
												  .orElseThrow(() -> new ExecutionException("Must provide a connection to the database in order to execute a query."));
		// Callers must begin the transaction first, as every public path does through
		// beginIfNeeded.
		Preconditions.checkArgument(aIdxConn.isInTransaction(), "The index transaction should have begun before evaluating a query plan");

		QueryMappingDictionary aDictionary = theDictionaryFactory.apply(aIdxConn);

		// createExecutionContext casts the monitor back to ProfilingExecutionMonitor, which only
		// holds because the wrap happens here whenever theProfile is true.
		ExecutionMonitor aMonitor = theProfile ? new ProfilingExecutionMonitor(theMonitor) : theMonitor;
		ExecutionContext aContext = null;
		try {
			// Reference comparison: if the factory returned the connection's own mappings, no
			// wrapper is needed; otherwise readers, writers and getMappings report the query
			// dictionary.
			IndexConnection aOverrideConnection = aDictionary == aIdxConn.getMappings() ? aIdxConn : new OverrideMappingDictionaryIndexConnection(aIdxConn, aDictionary);

			// A read-write connection stays read-write so update plans can still write through the
			// wrapper.
			final ConnectableConnection aConnection = mConnection instanceof TransactionalConnectableRWConnection ?
																	new QueryTransactionalConnectableRWConnection((TransactionalConnectableRWConnection)mConnection, aOverrideConnection) :
																	new QueryTransactionalConnectableConnection(mConnection, aOverrideConnection);

			// The supplier runs inside the try, so planning errors also reach the catch below.
			final Plan aPlan = theGetPlan.get();

			aContext = createExecutionContext(aConnection, aPlan, aDictionary, aMonitor, theOptimizePlan, theProfile);
			// The monitor is told execution is about to start before the optimized executable plan
			// is created.
			aMonitor.preExecution();

			return ExecutablePlanFactory.Instance.createOptimized(aContext);
		}
		catch (Throwable e) {
			// Closes the context if it was created, attaching any close failure to e, and rethrows
			// the original throwable.
			AutoCloser.close(e::addSuppressed, aContext);
			throw e;
		}
	}

	private ExecutionContext createExecutionContext(ConnectableConnection theConnection,
																	Plan thePlan,
																	QueryMappingDictionary theDictionary,
																	ExecutionMonitor theMonitor, boolean theOptimizePlan, boolean theProfile) {

		// PLAN_QUERY is the inverse of theOptimizePlan, e.g. executePlanQuery passes false and so
		// sets it to true.
		ExecutionContext cxt = ExecutionContext.builder(theConnection, thePlan)
				.monitor(theMonitor)
				.setAll(mOptions)
				.set(Plans.PLAN_QUERY, !theOptimizePlan)
				.activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
				.graphFilter(mFilter)
				.graphMapper(mGraphMapper)
				.memoryContext(mMemoryContext)
				.mappings(theDictionary)
				.serviceRegistry(mServiceRegistry)
				.build();

		// The cast holds because getExecutablePlan creates a ProfilingExecutionMonitor whenever
		// theProfile is true.
		return theProfile ? new ProfilingExecutionContext(cxt, ((ProfilingExecutionMonitor) theMonitor).getProfilerData()) : cxt;
	}

	private static long limit(Query<?> theQuery) {
		if (theQuery instanceof ReadQuery) {
			return ((ReadQuery<?>) theQuery).limit();
		}
		else {
			return -1;
		}
	}

	private static long offset(Query<?> theQuery) {
		if (theQuery instanceof ReadQuery) {
			return ((ReadQuery<?>) theQuery).offset();
		}
		else {
			return -1;
		}
	}

	private static Iterable<Namespace> getNamespaces(Query<?> theQuery) {
		// Namespaces are read from the raw query string, not from the plan.
		return SPARQLUtil.getNamespaces(theQuery.getQueryString());
	}

	void assertOpen() {
		// Every entry point checks this before starting a transaction, so a closed connection
		// fails with IllegalStateException and no side effects.
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Cannot query against a closed connection");
		}
	}

	/**
	 * Presents the wrapped connection but answers IndexConnection lookups with the query-specific
	 * index connection; closing it closes only that index connection, not the delegated
	 * connection.
	 */
	private static class QueryTransactionalConnectableConnection extends DelegatingTransactionalConnectableConnection {

		private final IndexConnection mIdxConn;

		QueryTransactionalConnectableConnection(TransactionalConnectableConnection theConn, IndexConnection theIdxConn) {
			super(theConn);
			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(Class<T> theType) {
			// Matches IndexConnection and any subtype of it; other types go to the delegate.
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}
			else {
				return super.as(theType);
			}
		}

		@Override
		public void close() throws Exception {
			mIdxConn.close();
		}
	}

	/**
	 * Read-write counterpart of the wrapper above, with the same lookup and close rules.
	 */
	private static final class QueryTransactionalConnectableRWConnection extends DelegatingTransactionalConnectableRWConnection {

		private final IndexConnection mIdxConn;

		QueryTransactionalConnectableRWConnection(TransactionalConnectableRWConnection theConn, IndexConnection theIdxConn) {
			super(theConn);
			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(Class<T> theType) {
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}
			else {
				return super.as(theType);
			}
		}

		@Override
		public void close() throws Exception {
			mIdxConn.close();
		}
	}

	/**
	 * Index connection whose getMappings, readers and writers all report the query dictionary;
	 * closing it closes the dictionary and then the delegate.
	 */
	private static class OverrideMappingDictionaryIndexConnection extends DelegatingIndexConnection {

		private final MappingDictionary mDict;

		private OverrideMappingDictionaryIndexConnection(IndexConnection theIndexConnection, MappingDictionary theDict) {
			super(theIndexConnection);
			mDict = theDict;
		}

		@Override
		public MappingDictionary getMappings() {
			return mDict;
		}

		@Override
		public IndexReader getReader() {
			// Each reader is wrapped, so code reading through it sees the query dictionary, not
			// the index's own mappings.
			return new OverrideMappingDictionaryIndexReader(super.getReader(), mDict);
		}

		@Override
		public IndexWriter getWriter() throws IndexException {
			return new OverrideMappingDictionaryIndexWriter(super.getWriter(), mDict);
		}

		@Override
		public void close() throws IndexException {
			// Closes the dictionary and the delegate in one AutoCloser call.
			AutoCloser.close(mDict, getDelegate());
		}
	}

	/**
	 * Reader that reports the query dictionary and leaves everything else to the wrapped reader.
	 */
	private static class OverrideMappingDictionaryIndexReader extends DelegatingIndexReader {

		private final MappingDictionary mMappingDictionary;

		OverrideMappingDictionaryIndexReader(IndexReader theReader, MappingDictionary theMappingDictionary) {
			super(theReader);
			mMappingDictionary = theMappingDictionary;
		}

		@Override
		public MappingDictionary getMappings() {
			return mMappingDictionary;
		}

	}

	/**
	 * Writer counterpart of the reader override, reporting the query dictionary.
	 */
	private static class OverrideMappingDictionaryIndexWriter extends DelegatingIndexWriter {

		private final MappingDictionary mMappingDictionary;

		OverrideMappingDictionaryIndexWriter(IndexWriter theReader, MappingDictionary theMappingDictionary) {
			super(theReader);
			mMappingDictionary = theMappingDictionary;
		}

		@Override
		public MappingDictionary getMappings() {
			return mMappingDictionary;
		}

	}

	/**
	 * Builds a result from an executable plan; executePlan supplies an end handler that closes the
	 * context, a success callback that commits a transaction it started, and a failure mapper that
	 * rolls back and wraps the error.
	 */
	@FunctionalInterface
	public interface QueryResultFunction<QR> {
		QR apply(ExecutablePlan thePlan, OnQueryEnd theOnEnd, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure);
	}
}
