/*
 * Turns SPARQL-like query strings into executable query objects bound to one QueryEngine built
 * from a connection, options and memory context. createQuery and the typed builders (select, ask,
 * graph, plan, paths) classify the string with SPARQLUtil.getType and route read types through
 * createIndexQuery, which picks a private subclass and attaches a monitor from the supplied
 * supplier; update builds an UpdateQueryImpl the same way. Each private query class forwards
 * execute, profile and explain to the shared engine and rethrows ExecutionException as
 * QueryExecutionFailure. The constructors chain down to the seven-argument one, which alone
 * assigns both fields.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.profiler.ProfiledBooleanQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledGraphQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfiledSelectQueryResult;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.Services;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.InvalidQueryType;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Supplier;

/**
 * <p>A {@link QueryFactory} which will create and execute Drasator Queries from a given {@link ConnectableConnection} and {@link MemoryContext}</p>
 */

public class DefaultQueryFactory implements QueryFactory {


  /**
   * The single engine handed to every query this factory creates, so all of them share its
   * connection, memory context, services, graph filter, mapper and options.
   */
  private final QueryEngine mQueryEngine;

	/**
	 * Called once per query built, in createIndexQuery and update, so each query gets whatever
	 * monitor the supplier returns at that moment.
	 */
	private final Supplier<ExecutionMonitor> mGetDefaultMonitor;

	/**
	 * Creates a {@code DefaultQueryFactory} with all default settings for all operations.
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
		// Passes a null MemoryContext and empty Options, so the engine runs without a memory
		// context and with the graph filter that empty options yield.
		this(theConn, Options.empty(), null, theExecutionMonitorSupplier);
	}

	/**
	 * Creates a {@code DefaultQueryFactory} with the connection's properties and the provided {@link MemoryContext}
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final MemoryContext theMemoryContext,
                             final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
		// Uses the connection's own properties as the Options, so settings configured on the
		// connection carry into the engine.
		this(theConn, theConn.getConnectionProperties(), theMemoryContext, theExecutionMonitorSupplier);
	}

	/**
	 * Creates a {@code DefaultQueryFactory} with the provided settings for the provided {@link MemoryContext}, or {@code null}
	 * for all operations.
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final Options theOptions,
														 final MemoryContext theMemoryContext,
                             final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
		// The graph filter is read from the options under Plans.GRAPH_FILTER rather than fixed to
		// allow-all as in the service-registry constructors; the registry is built by
		// Services.of() with no arguments.
		this(theConn, Services.of(),
         theOptions.get(Plans.GRAPH_FILTER), GraphMapper.none(),
         theOptions, theMemoryContext, theExecutionMonitorSupplier);
	}

	/**
	 * Creates a {@code DefaultQueryFactory} with default settings for all operations except the provided
	 * {@link ServiceRegistry} and {@link MemoryContext}.
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final ServiceRegistry theServiceRegistry,
														 final MemoryContext theMemoryContext,
                             final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
		// Fixes the filter to GraphFilters.allowAll() and uses empty Options, so only the registry
		// and memory context differ from the defaults.
		this(theConn, theServiceRegistry, GraphFilters.allowAll(), GraphMapper.none(), Options.empty(), theMemoryContext, theExecutionMonitorSupplier);
	}

	/**
	 * Creates a {@code DefaultQueryFactory} with the provided {@link Options} and {@link MemoryContext}.
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final ServiceRegistry theServiceRegistry,
														 final Options theOptions,
														 final MemoryContext theMemoryContext,
                             final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
		this(theConn, theServiceRegistry, GraphFilters.allowAll(), GraphMapper.none(), theOptions, theMemoryContext, theExecutionMonitorSupplier);
	}

	/**
	 * Creates a {@code DefaultQueryFactory} with all settings provided.
	 *
   * @param theExecutionMonitorSupplier the supplier to use to create {@link ExecutionMonitor}s
	 */
	public DefaultQueryFactory(final ConnectableConnection theConn,
														 final ServiceRegistry theServiceRegistry,
														 final GraphFilter theFilter,
														 final GraphMapper theGraphMapper,
														 final Options theOptions,
														 final MemoryContext theMemoryContext,
                             final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {
    // Checked only when the JVM runs with assertions enabled; otherwise a null supplier is stored
    // and the failure surfaces as a NullPointerException at the first query created.
    assert(theExecutionMonitorSupplier != null);

		// The engine is built once here and never replaced, since the field is final.
		mQueryEngine = new QueryEngine(theConn, theMemoryContext, theServiceRegistry, theFilter, theGraphMapper, theOptions);

    mGetDefaultMonitor = theExecutionMonitorSupplier;
	}

	/**
	 * Builds a cancellable monitor for callers to return from their own supplier; the factory
	 * itself never calls this.
	 */
	public static ExecutionMonitor getDefaultMonitor(final CancellationManager theManager, final String theDbName) {
		// The registration is wrapped in a lambda, so no cancellation point is registered with
		// theManager until the monitor invokes it.
		return ExecutionMonitor.cancellable(() -> theManager.registerCancellationPoint("Query execution", theDbName));
	}

	@Override
	public <T> Query<T> createQuery(final String theID, final String theQuery, final String theBase) throws MalformedQuery {

		// The type is derived from the string itself, so the result type chosen by the caller for
		// T plays no part in the routing.
		final QueryType aQueryType = SPARQLUtil.getType(theQuery);

		switch (aQueryType) {
			case SELECT:
			case PLAN:
			case ASK:
			case GRAPH:
			case PATH: {
				// The cast is unchecked because T is erased; if a caller binds T to the wrong
				// result type, for example an ASK string assigned to Query<SelectQueryResult>, the
				// ClassCastException appears only where the result is later used.
				return (Query<T>) createIndexQuery(theID, theQuery, aQueryType, theBase);
			}
			case UPDATE:
				return (Query<T>) update(theID, theQuery, theBase);
		}

		// Reached for any QueryType the switch does not handle; the message carries the whole
		// query string, not the type.
		throw new IllegalArgumentException("Unknown query type: " + theQuery);
	}

	/**
	 * Bound to QueryResult subtypes so the chosen subclass can be cast to ReadQuery<T>; callers
	 * must pass the type that getType returned, or a type they have already checked against it.
	 */
	private <T extends QueryResult<?>> ReadQuery<T> createIndexQuery(final String theID, final String theQuery, final QueryType theQueryType, final String theBaseURI) throws MalformedQuery {
    final ReadQuery<T> aQuery;

		switch (theQueryType) {
			case SELECT:
        aQuery = (ReadQuery<T>) new SelectQuery(mQueryEngine, theID, theQuery, theBaseURI);
        break;
			case PLAN:
        aQuery =(ReadQuery<T>) new SelectPlanQuery(mQueryEngine, theID, theQuery, theBaseURI);
        break;
      case ASK:
        aQuery = (ReadQuery<T>) new BooleanQuery(mQueryEngine, theID, theQuery, theBaseURI);
        break;

			case GRAPH:
        aQuery = (ReadQuery<T>) new GraphQuery(mQueryEngine, theID, theQuery, theBaseURI);
        break;
			case PATH:
        aQuery = (ReadQuery<T>) new PathQuery(mQueryEngine, theID, theQuery, theBaseURI);
        break;
      default:
			  // Reached only if a caller passes a type outside the five read types; each public
			  // caller passes one of them.
			  throw new IllegalArgumentException("Unknown query type: " + theQuery);
		}

    // Set after construction, so the query has no monitor until this line and must not be handed
    // out before it.
    aQuery.setMonitor(mGetDefaultMonitor.get());

    return aQuery;
	}

	@Override
	public ReadQuery<BooleanQueryResult> ask(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		// Rejects a mismatched string before anything is built; for example, select() given an ASK
		// query throws InvalidQueryType whose message names ASK as the type provided.
		if (QueryType.ASK == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theID, theQuery, QueryType.ASK, theBaseURI);
		}
		else {
			// getType runs a second time to format the message, so the reported type comes from a
			// fresh classification of the same string.
			throw new InvalidQueryType(String.format("Invalid query type, ASK expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<SelectQueryResult> select(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		if (QueryType.SELECT == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theID, theQuery, QueryType.SELECT, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, SELECT expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<SelectQueryResult> plan(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		if (QueryType.PLAN == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theID, theQuery, QueryType.PLAN, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, PLAN expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<GraphQueryResult> graph(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		if (QueryType.GRAPH == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theID, theQuery, QueryType.GRAPH, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, GRAPH expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public ReadQuery<PathQueryResult> paths(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		if (QueryType.PATH == SPARQLUtil.getType(theQuery)) {
			return createIndexQuery(theID, theQuery, QueryType.PATH, theBaseURI);
		}
		else {
			throw new InvalidQueryType(String.format("Invalid query type, PATH expected, %s provided", SPARQLUtil.getType(theQuery)));
		}
	}

	@Override
	public UpdateQuery update(final String theID, final String theQuery, final String theBaseURI) throws MalformedQuery {
		// createQuery routes UPDATE strings here; the query holds the shared engine and runs only
		// when execute is called.
		final UpdateQueryImpl query = new UpdateQueryImpl(mQueryEngine, theID, theQuery, theBaseURI);

		// Mirrors createIndexQuery so update queries also get a monitor from the same supplier.
		query.setMonitor(mGetDefaultMonitor.get());

		return query;
	}

	/**
	 * An implementation of an ASK query
	 */
	private static final class BooleanQuery extends AbstractExecutableReadQuery<BooleanQueryResult> {

		/**
		 * The constructor is private and the class is nested, so instances come only from
		 * createIndexQuery.
		 */
		private BooleanQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theQueryEngine, theID, theQueryStr, theBaseURI);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isAsk() {
			return true;
		}

		/**
		 * The end handler is passed into the engine, which decides when to call it, unlike the
		 * update query, which calls it itself.
		 */
		@Override
		public BooleanQueryResult execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeAsk(this, handler);
			}
			catch (ExecutionException e) {
				// Every execute, profile and explain in this file converts the checked
				// ExecutionException the same way, so callers only ever see QueryExecutionFailure
				// from these methods.
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public ProfiledBooleanQueryResult profile(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.profileAsk(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Built for SELECT strings; overrides isSelect to true and routes execute and profile to the
	 * engine's select methods.
	 */
	private static final class SelectQuery extends AbstractExecutableReadQuery<SelectQueryResult> {

		private SelectQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theQueryEngine, theID, theQueryStr, theBaseURI);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSelect() {
			return true;
		}

		@Override
		public SelectQueryResult execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeSelect(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public ProfiledSelectQueryResult profile(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.profileSelect(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Shares SelectQueryResult with SelectQuery but routes to the engine's plan methods and
	 * reports isPlan as true.
	 */
	private static final class SelectPlanQuery extends AbstractExecutableReadQuery<SelectQueryResult> {

		private SelectPlanQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theQueryEngine, theID, theQueryStr, theBaseURI);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isPlan() {
			return true;
		}

		@Override
		public SelectQueryResult execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executePlanQuery(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public ProfiledSelectQueryResult profile(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.profilePlanQuery(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Leaves profile unoverridden, so profiling a path query throws the
	 * UnsupportedOperationException from AbstractExecutableReadQuery.
	 */
	private static final class PathQuery extends AbstractExecutableReadQuery<PathQueryResult> {

		private PathQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theQueryEngine, theID, theQueryStr, theBaseURI);
		}

		/**
		 * Delegates to executePath, which yields a PathQueryResult rather than a
		 * SelectQueryResult.
		 */
		@Override
		public PathQueryResult execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executePath(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isPath() {
			return true;
		}
	}

	/**
	 * Built for GRAPH strings; returns GraphQueryResult from execute and ProfiledGraphQueryResult
	 * from profile.
	 */
	private static final class GraphQuery extends AbstractExecutableReadQuery<GraphQueryResult> {

		private GraphQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theQueryEngine, theID, theQueryStr, theBaseURI);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isGraph() {
			return true;
		}

		@Override
		public GraphQueryResult execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.executeGraph(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public ProfiledGraphQueryResult profile(OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				return mQueryEngine.profileGraph(this, handler);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}
	}

	/**
	 * Holds the engine reference and supplies explain plus defaults for profile and the isSelect,
	 * isGraph, isAsk and isPath flags; each concrete subclass except SelectPlanQuery sets one of
	 * those four flags to true.
	 */
	private abstract static class AbstractExecutableReadQuery<T extends QueryResult<?>> extends AbstractReadQuery<T> {

		/**
		 * Package-private so the nested subclasses can call the engine directly from execute and
		 * profile.
		 */
		final QueryEngine mQueryEngine;
		private AbstractExecutableReadQuery(final QueryEngine theQueryEngine, final String theID, final String theQueryStr, final String theBaseURI) {
			super(theID, theQueryStr, theBaseURI);

			mQueryEngine = theQueryEngine;
		}

		/**
		 * Explain goes to the same engine as execution, so it sees the same services, filter and
		 * options.
		 */
		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			try {
				return mQueryEngine.explain(this, theVerbose);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		/**
		 * The default for subclasses that have no profiling path; BooleanQuery, SelectQuery,
		 * SelectPlanQuery and GraphQuery override it with narrower result types.
		 */
		@Override
		public ProfiledQueryResult<?, T> profile(final OnQueryEnd endOfQuery) throws QueryExecutionFailure {
			throw new UnsupportedOperationException("Profiling not (yet) supported for this type of queries");
		}

		/**
		 * Returns true if the query is a {@code SELECT} query
		 */
		@Override
		public boolean isSelect() {
			return false;
		}

		/**
		 * Returns true if the query is a graph query
		 */
		@Override
		public boolean isGraph() {
			return false;
		}

		/**
		 * Returns true if the query is an {@code ASK} query
		 */
		@Override
		public boolean isAsk() {
			return false;
		}

		/**
		 * Returns true if the query is a path query
		 */
		@Override
		public boolean isPath() {
			return false;
		}
	}

	/**
	 * Extends AbstractUpdateQuery rather than AbstractReadQuery, so it has no offset or limit; it
	 * keeps its own engine field.
	 */
	private static class UpdateQueryImpl extends AbstractUpdateQuery implements UpdateQuery {
		final QueryEngine mQueryEngine;

    UpdateQueryImpl(final QueryEngine theQueryEngine, final String theID, final String theQuery, final String theBaseURI) {
			super(theID, theQuery, theBaseURI);

			mQueryEngine = theQueryEngine;
		}

		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			try {
				return mQueryEngine.explain(this, theVerbose);
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
		}

		@Override
		public Void execute(final OnQueryEnd handler) throws QueryExecutionFailure {
			try {
				// executeUpdate takes no end handler, so this method returns null as its Void
				// result and calls the handler itself.
				mQueryEngine.executeUpdate(this);

				return null;
			}
			catch (ExecutionException e) {
				throw QueryExecutionFailure.forLoggedError(e);
			}
			finally {
				// Runs in finally, so the handler is called whether the update succeeds or throws;
				// if handle() itself throws, that exception replaces any QueryExecutionFailure
				// from the catch.
				handler.handle();
			}
		}
	}
}
