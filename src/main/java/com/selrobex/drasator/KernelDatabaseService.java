package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.DelegatingExecutionMonitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.drasator.plan.eval.service.GraphResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.PathQueryResultsToPathsSolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.SelectResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * A {@link ServiceResolver} which allows querying one database from another without needing to establish a separate connection.
 */
public final class KernelDatabaseService extends SingleQueryService<BatchingJoinArgServiceQuery> {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelDatabaseService.class);

	public static final String SCHEME = "db://";

	private final Provider<Kernel> mKernel;
	private final CancellationManager mCancellationManager;

	private final Index mSystemIndex;

	@Inject
	public KernelDatabaseService(@Named("system.index") Provider<Index> theIndexProvider, Provider<Kernel> theKernel,
	                             CancellationManager theCancellationManager) {
		// The system index is taken from its provider once, at construction, while the kernel
		// provider is kept and resolved on each connect.
		mSystemIndex = theIndexProvider.get();
		mKernel = theKernel;
		mCancellationManager = theCancellationManager;
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		// Named-graph access is not enforced by this service; connect requires a permission for
		// the system database and otherwise opens the connection as the current Shiro subject.
		return false;
	}

	@Override
	public boolean canEvaluate(IRI iri) {
		return iri.toString().startsWith(SCHEME);
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public BatchingJoinArgServiceQuery createQuery(IRI iri, PlanNode body, ExecutionContext execCxt) {
		// Defaults to a SELECT with no result limit.
		return createQuery(iri, body, execCxt, SPARQLUtil.QueryType.SELECT, NO_RESULT_LIMIT);
	}

	@Override
	public BatchingJoinArgServiceQuery createQuery(IRI iri, PlanNode body, ExecutionContext execCxt, SPARQLUtil.QueryType queryType, long resultLimit) {
		// The body is first stripped of the service IRI as a graph context; cardinality starts
		// unknown so the first estimateCardinality call computes and caches it.
		return new KernelDatabaseServiceQuery(iri, clearGraph(body, iri), queryType, Cardinality.UNKNOWN, execCxt.getPlan().getVarInfo());
	}

	/**
	 * In a {@link SingleQueryService}, the body of a service request is meant to be evaluated against the resolved graph. But in the case of DB service the
	 * body will be evaluated against a different database. Therefore any occurrences of the service term in the body should be removed as they will have no
	 * meaning.
	 *
	 * @param node the service request body on which service term mentions need to be removed
	 * @param graph the service term
	 * @return the body without service term mentions
	 */
	private static PlanNode clearGraph(PlanNode node, final Resource graph) {
		// Only scans, property paths and scopes are overridden here; scopes are rebuilt so the
		// scans and paths nested in them are reached.
		return TransformingPlanNodeVisitor.transform(node, new TransformingPlanNodeVisitor() {

			private PlanNode clear(HasContext node) {
				return Expressions.isConstant(node.getContext()) && graph.equals(node.getContext().getValue().value()) ? node.toBuilder().context(null).build()
				                                                                                                        : node;
			}

			@Override
			protected PlanNode transform(final ScopeNode scope) {
				// A scope's own context is cleared only when it is the service IRI. Every scope is
				// rebuilt so its children are visited; toBuilder copies the old children, so they
				// are cleared before the visited ones are joined.
				final ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearNodes();
				if (Expressions.isConstant(scope.getContext()) && graph.equals(scope.getContext().getValue().value())) {
					builder.context(null);
				}
				// Children go through this same visitor, so nested scans and paths inside any
				// scope lose the service term too.
				scope.getAllNodes().forEach(n -> builder.join(transform(n, this)));
				return builder.build();
			}

			@Override
			protected PlanNode transform(ScanNode scan) {
				return clear(scan);
			}

			@Override
			protected PlanNode transform(PropertyPathPlanNode pp) {
				return clear(pp);
			}
		});
	}

	/**
	 * Always renders against the default dataset: DESCRIBE, GRAPH and VALIDATE render a whole plan
	 * of that type, PATH renders only the first path node found in the body, and every other type,
	 * SELECT included, gets the canonical SELECT rendering.
	 */
	private static String getQueryString(PlanVarInfo thePlanVarInfo, PlanNode thePlanNode, SPARQLUtil.QueryType theQueryType) {
		String aQueryString;
		QueryDataset dataset = QueryDataset.DEFAULT;
		switch (theQueryType) {
			case DESCRIBE:
				aQueryString = SPARQLRenderer.render(Plan.create(thePlanNode, dataset, thePlanVarInfo), theQueryType);
				break;
			case GRAPH:
				aQueryString = SPARQLRenderer.render(Plan.create(thePlanNode, dataset, thePlanVarInfo), theQueryType);
				break;
			case PATH:
				// The body must hold a path node; the get call fails if the search finds none.
				final PathPlanNode aPathNode = (PathPlanNode) PlanNodes.find(thePlanNode, n -> n instanceof PathPlanNode).get();
				aQueryString = SPARQLRenderer.renderPaths(aPathNode, thePlanVarInfo, dataset);
				break;
			case VALIDATE:
				aQueryString = SPARQLRenderer.render(Plan.create(thePlanNode, dataset, thePlanVarInfo), theQueryType);
				break;
			default:
				aQueryString = SPARQLRenderer.renderSelectCanonically(thePlanNode, QueryDataset.DEFAULT, thePlanVarInfo, true);
		}
		LOGGER.trace("Rendered SPARQL query:\n" + aQueryString);
		return aQueryString;
	}

	/**
	 * One service call against one target database, rebuilt through
	 * KernelDatabaseServiceQueryBuilder; body and service term are held by the superclass.
	 */
	private class KernelDatabaseServiceQuery extends BatchingJoinArgServiceQuery {

		private final IRI mIRI;
		private final SPARQLUtil.QueryType mQueryType;
		private final PlanVarInfo mPlanVarInfo;

		KernelDatabaseServiceQuery(IRI theIRI, PlanNode theBody, SPARQLUtil.QueryType theQueryType, Cardinality theCardinality, PlanVarInfo theVarInfo) {
			super(theIRI, theBody);
			mIRI = theIRI;
			mQueryType = theQueryType;
			mCardinality = theCardinality;
			mPlanVarInfo = theVarInfo;
			mOptions.set(ServiceQueryOptions.SPARQL_BODY, true);
		}

		@Override
		protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {
			final String aDb = mIRI.toString().substring(SCHEME.length());

			ConnectableConnection aConnection = null;
			try {
				aConnection = connect(aDb);
				final GraphFilter aGraphFilter = aConnection.getConnectionProperties().get(Plans.GRAPH_FILTER);
				// The monitor is passed as a supplier, so it is built only when the factory asks
				// for it, and it ties the nested query to the outer query's cancellation.
				final QueryFactory aQueryFactory = new DefaultQueryFactory(aConnection,
				                                                           theContext.getServiceRegistry(),
				                                                           aGraphFilter,
				                                                           getGraphMapper(aConnection, aGraphFilter),
				                                                           Options.of(ConnectionContext.DATABASE_NAME, aDb),
				                                                           theContext.getMemoryContext(),
				                                                           () -> getServiceMonitor(aDb, theContext.getMonitor()));
				// On success the connection is left open; the returned iterator owns it and closes
				// it when the iterator is closed.
				return execute(theContext, aQueryFactory, theVarInfo, aConnection);
			} catch (Exception e) {
				// A failure during connect leaves the connection null, so nothing is closed; a
				// later failure closes it here, since no iterator exists yet to own it.
				if (aConnection != null) {
					AutoCloser.closeSuppressedBy(e, aConnection);
				}
				// OperatorExceptions pass through unchanged; any other exception is wrapped in
				// one.
				Throwables.throwIfInstanceOf(e, OperatorException.class);
				throw new OperatorException(e);
			}
		}

		/**
		 * The query type picks both the factory method and the result adapter, graph results for
		 * DESCRIBE, GRAPH and VALIDATE, path results for PATH and select results otherwise, and
		 * each adapter is wrapped so closing it also closes the connection.
		 */
		private SolutionIterator<Solution> execute(ExecutionContext cxt, QueryFactory qfactory, PlanVarInfo varInfo, final AutoCloseable closeable) {
			// Rendering here uses the variable info passed in for this batch, not the one stored
			// at construction.
			String aQueryString = getQueryString(varInfo, body(), mQueryType);

			switch (mQueryType) {
				case DESCRIBE:
				case GRAPH:
				case VALIDATE:
					GraphQueryResult graphResults = qfactory.graph(aQueryString, "http://api.query.example/").execute();
					return addOnClose(new GraphResultsToSolutionIterator(cxt, graphResults, varInfo), closeable);
				case PATH:
					// The same path node that getQueryString rendered is looked up again so the
					// adapter can bind the start and end variables of each path.
					final PathPlanNode aPathNode = (PathPlanNode) PlanNodes.find(body(), n -> n instanceof PathPlanNode).get();
					PathQueryResult aPathsResult = qfactory.paths(aQueryString, "http://api.query.example/").execute();
					return addOnClose(PathQueryResultsToPathsSolutionIterator.withStartAndEndVars(cxt, aPathNode, aPathsResult, varInfo), closeable);
				default:
					SelectQueryResult aResult = qfactory.select(aQueryString, "http://api.query.example/").execute();
					return addOnClose(new SelectResultsToSolutionIterator(cxt, aResult, varInfo, body().getAllVars()), closeable);
			}
		}

		/**
		 * Wraps an iterator so that closing it closes both the iterator and the connection; sort
		 * type and elements pass through unchanged and iteration ends when the inner iterator is
		 * exhausted.
		 */
		private SolutionIterator<Solution> addOnClose(final SolutionIterator<Solution> solutions, final AutoCloseable closeable) {
			return new SolutionIterator.AbstractSolutionIterator<Solution>() {

				@Override
				public SortType getSortType() {
					return solutions.getSortType();
				}

				@Override
				public void close() throws RuntimeException {
					AutoCloser.close(solutions, closeable);
				}

				@Override
				protected Solution computeNext() {
					return solutions.hasNext() ? solutions.next() : endOfData();
				}
			};
		}

		/**
		 * Only a DatabaseConnection exposes graph aliases; they are mapped filter-aware for READ
		 * using the connection's graph filter, and any other connection gets no mapping.
		 */
		private GraphMapper getGraphMapper(ConnectableConnection conn, GraphFilter filter) {
			if (conn instanceof DatabaseConnection) {
				return GraphMapper.filterAware(GraphMapper.forAliases(((DatabaseConnection) conn).graphAliases()), filter, ActionType.READ);
			} else {
				return GraphMapper.none();
			}
		}

		/**
		 * Joins the target database's own monitor with the outer query's: check runs both, the
		 * query counts as cancelled if either is, and the message comes from the inner monitor
		 * first, so cancelling the outer query also stops the nested one.
		 */
		private ExecutionMonitor getServiceMonitor(String db, ExecutionMonitor mainQueryMonitor) {
			return new DelegatingExecutionMonitor(DefaultQueryFactory.getDefaultMonitor(mCancellationManager, db)) {
				@Override
				public void check() {
					super.check();
					mainQueryMonitor.check();
				}

				@Override
				public boolean isCancelled() {
					return super.isCancelled() || mainQueryMonitor.isCancelled();
				}

				@Override
				@Nullable
				public String getCancellationMessage() {
					return MoreObjects.firstNonNull(super.getCancellationMessage(), mainQueryMonitor.getCancellationMessage());
				}
			};
		}

		/**
		 * Precedence: a verified cardinality hint in the options replaces the cached value;
		 * otherwise a known cached value is returned as is; otherwise one is computed and cached.
		 */
		@Override
		public Cardinality estimateCardinality(ConnectableConnection theConn, Options theOptions) {
			if (theOptions != null && theOptions.get(HandleCardinalityHints.CARDINALITY_HINT).isVerified()) {
				return mCardinality = theOptions.get(HandleCardinalityHints.CARDINALITY_HINT);
			} else if (!mCardinality.isKnown()) {
				// Explain is only run for a SELECT, so other query types take the superclass
				// estimate.
				if (mQueryType != SPARQLUtil.QueryType.SELECT) {
					return mCardinality = super.estimateCardinality(theConn, theOptions);
				}

				final String db = mIRI.toString().substring(SCHEME.length());

				// A separate connection is opened only to explain the query; failures from connect
				// or closing land in the outer catches, failures after connecting in the inner
				// one.
				try (ConnectableConnection aConn = connect(db)) {
					try {

						// The get call fails when the connection is not a DatabaseConnection, and
						// the inner catch then sets the 10000 fallback.
						final DatabaseConnection dbConn = aConn.as(DatabaseConnection.class).get();

						// Falls back to variable info built from the body when the query carries
						// none, e.g. one built by a builder that was never given planVarInfo.
						final String bodyQuery = getQueryString(mPlanVarInfo == null
						                                                ? PlanVarInfo.create(body())
						                                                : mPlanVarInfo, body(), mQueryType);
						final ReadQuery explainQuery = dbConn.select(bodyQuery, "http://api.query.example/");
						// The query is explained, not executed; the cardinality is parsed from the
						// optimized plan text.
						final String optimizedPlan = explainQuery.explain();

						LOGGER.debug("Cardinality estimation used explain for database {}", db);

						mCardinality = (new PlanParser().parsePlanCardinality(optimizedPlan));

						// An unparseable plan is turned into an exception so it takes the same
						// fallback as any other failure.
						if (!mCardinality.isKnown()) {
							throw new ParseException("Could not get cardinality from query plan:\n " + optimizedPlan);
						}
					} catch (Exception e) {
						// if the cardinality cannot be computed, fall back to an arbitrary cardinality
						mCardinality = Cardinality.of(10000.0, Accuracy.RANDOM);
					}
				} catch (UnknownDatabaseException e) {
					LOGGER.debug("KernelDatabaseServiceQuery to non-existent database: {}", db);
					// A missing target database gets the minimum cardinality instead of the 10000
					// fallback.
					mCardinality = Cardinality.of(Cardinality.MIN_VALUE);
				} catch (Exception e) {
					// swallow and move on with an arbitrary cardinality
					LOGGER.debug("Could not get cardinality estimation for KernelDatabaseServiceQuery", e);
					mCardinality = Cardinality.of(10000.0, Accuracy.RANDOM);
				}
			}

			return mCardinality;
		}

		@Override
		public Cardinality distinctValues(int theVar) {
			return super.distinctValues(theVar);
		}

		@Override
		public boolean isClosed() {
			return false;
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			// Rebuilding carries over the cached cardinality; the builder resets it only if a
			// different body is set or constants are replaced.
			return new KernelDatabaseServiceQueryBuilder(mQueryType).planVarInfo(mPlanVarInfo).cardinality(mCardinality).serviceTerm(serviceTerm())
			                                                        .body(body());
		}
	}

	/**
	 * Adds the query type, cardinality and variable info to the service term and body held by the
	 * superclass builder.
	 */
	private class KernelDatabaseServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

		private final SPARQLUtil.QueryType mQueryType;
		private Cardinality mCardinality = Cardinality.UNKNOWN;
		private PlanVarInfo mPlanVarInfo;

		public KernelDatabaseServiceQueryBuilder(SPARQLUtil.QueryType theQueryType) {
			mQueryType = theQueryType;
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
			// The service term and body are both remapped, so the cached cardinality no longer
			// applies and is reset to unknown.
			return cardinality(Cardinality.UNKNOWN).serviceTerm(mapping.apply((Constant) mServiceTerm))
			                                       .body(replaceBodyConstants(dictionary, mapping, performValidation));
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
			// Cardinality is reset only when a different body replaces an existing one; the first
			// body set, or an equal one, keeps it, which is why toBuilder can set cardinality
			// before body.
			if (mBody != null && !mBody.equals(body)) {
				mCardinality = Cardinality.UNKNOWN;
			}
			mBody = body;
			return this;
		}

		public KernelDatabaseServiceQueryBuilder cardinality(Cardinality theCardinality) {
			mCardinality = theCardinality;
			return this;
		}

		public KernelDatabaseServiceQueryBuilder planVarInfo(PlanVarInfo theVarInfo) {
			mPlanVarInfo = theVarInfo;
			return this;
		}

		@Override
		public KernelDatabaseServiceQuery build() {
			// The service term must be a constant whose value is an IRI, or the cast fails.
			return new KernelDatabaseServiceQuery((IRI) mServiceTerm.getValue().value(), mBody, mQueryType, mCardinality, mPlanVarInfo);
		}
	}

	/**
	 * The name system requires READ on the DBMS admin resource and opens the system index; any
	 * other name opens a kernel connection with no transaction, run as the current Shiro subject.
	 */
	private ConnectableConnection connect(String theDb) throws IndexException {
		if (theDb.equals("system")) {
			ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "system");
			return ConnectableIndex.of(mSystemIndex.openConnection());
		} else {
			return ShiroUtils.executeAs(SecurityUtils.getSubject(), () -> mKernel.get().getConnection(theDb, Kernel.NO_TX, false, true));
		}
	}
}
