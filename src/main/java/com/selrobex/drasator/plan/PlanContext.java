package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.eval.service.DefaultServiceRegistry;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriters;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.query.MalformedQuery;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Simple context object for the planner and evaluator.  A number of core planner services can be customized by including different values in the
 * context (see <code>Plans</code> for the planning options that are supported).  The context also includes optional connection access and a
 * graph-filter used to enforce read permissions for named graphs.</p>
 */
public final class PlanContext {

	/**
	 * Shared instance built once at class load, so every caller of create() gets builder defaults:
	 * no connection, allow-all filter, no-op graph mapper, base "tag:drasator:api:",
	 * Namespaces.DEFAULT and a registry with no services.
	 */
	private static final PlanContext DEFAULT_CONTEXT  = builder().build();

	private final ConnectableConnection mConnection;

	private final Options mPlanningOptions;

	private final String mBase;

	private final Iterable<Namespace> mNamespaces;
	
	private final GraphFilter mFilter;
	
	private final GraphMapper mGraphMapper;
	
	private final ServiceRegistry mServices;

	private PlanContext(final ConnectableConnection theConn,
	                    final Options thePlanningOptions,
			            final String theBase,
			            final GraphFilter theFilter,
			            final GraphMapper theGraphMapper,
			            final Iterable<Namespace> theNamespaces,
			            final ServiceRegistry theServices) {
		
		mConnection = theConn;
		mPlanningOptions = thePlanningOptions;
		mBase = theBase;
		mNamespaces = theNamespaces;
		mFilter = theFilter;
		mServices = theServices;
		mGraphMapper = theGraphMapper;
	}
	
	/**
	 * @return the connection (if any) used for planning {@code null} if no connection is available
	 */
	public ConnectableConnection connection() {
		return mConnection;
	}

	/**
	 * @return a filter for enforcing read permissions on graphs
	 */
	public GraphFilter filter() {
		return mFilter;
	}

	/**
	 * @return the graph-mapper used to manage the mapping between connection contexts and default / named graphs
	 */
	public GraphMapper graphMapper() {
		return mGraphMapper;
	}

	/**
	 * @return the service registry used to find local services, limited to services accessible from the current database
	 */
	public ServiceRegistry services() {
		// The database name is read on every call, and each service found by canEvaluate is kept
		// only if it reports itself accessible from that database; otherwise the lookup yields an
		// empty Optional.
		String dbName = mPlanningOptions.get(ConnectionContext.DATABASE_NAME);
		return (theURI, canReadNg) -> mServices.canEvaluate(theURI, canReadNg)
		                                       .flatMap(svc -> svc.isAccessibleFrom(dbName, theURI) ? Optional.of(svc) : Optional.empty());
	}

	/**
	 * @return the namespaces used for resolving QNAMEs in the query
	 */
	public Iterable<Namespace> namespaces() {
		return mNamespaces;
	}

	/**
	 * <p>Returns the current value of the given option, one of the values available in <code>Plans</code>.</p>
	 */
	public <V> V get(final Option<V> theOption) {
		return mPlanningOptions.get(theOption);
	}
	
	/**
	 * <p>Returns true if the option has a (non-null) value, false otherwise</p>
	 */
	public <V> boolean has(Option<V> theOption) {
		return mPlanningOptions.contains(theOption);
	}
	
	/**
	 * <p>Convenience method to extract the value of a Boolean option.</p>
	 */
	public boolean is(Option<Boolean> theOption) {
		return mPlanningOptions.is(theOption);
	}
	
	public static boolean isQueryPlan(final Query<?> theQuery) {
		return theQuery instanceof ReadQuery && ((ReadQuery) theQuery).isPlan();
	}

	/**
	 * <p>Construct an SPARQL or plan AST from the request query.</p>
	 */
	public Plan planFor(final Query<?> theQuery) throws PlanException, DrasatorSecurityException {
		Plan plan;
		if (isQueryPlan(theQuery)) {
			plan = parsePlan(theQuery.getQueryString());
		}
		else {
			final QueryParser aParser = new QueryParserImpl(this, mNamespaces);
			// A base IRI on the query always wins; the context base is used only when the query's
			// is null.
			final String baseIRI = theQuery.getBaseIRI() == null ? mBase : theQuery.getBaseIRI();
			plan = theQuery instanceof UpdateQuery
			       ? aParser.parseUpdate(theQuery.getQueryString(), baseIRI)
			       : aParser.parseQuery(theQuery.getQueryString(), baseIRI);
		}
		// Hints are attached on both the plan-string and the SPARQL paths of this overload.
		return addHints(plan);
	}

	/**
	 * Adds query hints as a plan node, if required
	 */
	private Plan addHints(Plan plan) {
		Map<String, String> hints = mPlanningOptions.get(Plans.HINTS);
		// Null or empty hints leave the plan untouched, with no extra hint node.
		if (hints == null || hints.isEmpty()) return plan;
		// transformEntries is a lazy view; copyOf forces every entry now, so an unknown key fails
		// here with MalformedQuery, not later during evaluation.
		return Plan.create(PlanNodes.hint(plan.getNode(), ImmutableMap.copyOf(Maps.transformEntries(hints, (key, value) -> {
			RegisteredHint<?> hint = Hints.get(key);
			if (hint == null) {
				throw new MalformedQuery("Unrecognized query hint: " + key);
			}
			return hint.create(value);
		}))), plan.getQueryDataset(), plan.getVarInfo());
	}

	/**
	 * <p>Construct an SPARQL or plan AST from the given query string using this plan's context.</p>
	 */
	public Plan planFor(final String theQuery) throws PlanException, MalformedQuery, DrasatorSecurityException {
		// Unlike planFor(Query), this overload never attaches the HINTS option to the result.
		final QueryParser aParser = new QueryParserImpl(this, mNamespaces);
		// Anything not classified as UPDATE or PLAN is parsed as a read query against the context
		// base.
		switch (SPARQLUtil.getType(theQuery)) {
			case UPDATE:
				return aParser.parseUpdate(theQuery, mBase);
		    case PLAN:
		    	return parsePlan(theQuery);
		    default:
		    	return aParser.parseQuery(theQuery, mBase);
		}
	}

	private Plan parsePlan(final String thePlanString) {
		PlanParser aPlanParser = new PlanParser(this);
		Plan aParsed = aPlanParser.parse(thePlanString);
		// The parsed dataset is mapped through the graph mapper combined with the filter for READ,
		// then the pre-planning rewriters run with the connection's properties.
		return PrePlanningQueryRewriters.applyRewriters(Plan.create(aParsed.getNode(),
		                                                            aParsed.getQueryDataset().map(GraphMapper.filterAware(graphMapper(), filter(), ActionType.READ)),
		                                                            aParsed.getVarInfo()), getConnectionOptions());
	}

	public Options getConnectionOptions() {
		// With no connection the rewriters get empty options.
		return mConnection!=null?mConnection.getConnectionProperties():Options.empty();
	}

	/**
	 * <p>Returns a default context.</p>
	 */
	public static PlanContext create() {
		return DEFAULT_CONTEXT;
	}
	
	/**
	 * <p>Constructs a new configurable builder for a <code>PlanContext</code> object.</p>
	 */
	public static PlanContextBuilder builder() {
		return new PlanContextBuilder();
	}

	public static final class PlanContextBuilder {
		
		private ConnectableConnection mConn;
		private final Options mOptions;
		private String mBase;
		private ImmutableSet.Builder<Namespace> mNamespaces;
		private GraphFilter mFilter;
		private GraphMapper mGraphMapper;
		private ServiceRegistry mServices;

		private PlanContextBuilder() {
			mOptions = Options.create();
			mBase = "tag:drasator:api:";
			mNamespaces = null;
			mFilter = GraphFilters.allowAll();
			mGraphMapper = GraphMapper.none();
			// Plans.defaults() is applied first, so later set() and setAll() calls override it.
			mOptions.setAll(Plans.defaults());
		}

		/**
		 * <p>Sets the <code>GraphFilter</code> used to enforce read permissions for graphs accessed by the
		 * user's query.  The default allows all graphs.</p>
		 */
		public PlanContextBuilder filter(final GraphFilter theFilter) {
			mFilter = theFilter;
			return this;
		}

		/**
		 * <p>Sets the graph-mapper to use.  The default is the no-op mapper.</p>
		 */
		public PlanContextBuilder graphMapper(final GraphMapper theGraphMapper) {
			mGraphMapper = theGraphMapper;
			return this;
		}

		/**
		 * <p>Sets the base IRI used during parsing.  The default is "tag:drasator:api:".</p>
		 */
		public PlanContextBuilder base(final String theBase) {
			mBase = theBase;
			return this;
		}
		
		/**
		 * <p>Provide a custom service registry for dispatching to built-in / local services.</p>
		 */
		public PlanContextBuilder services(final ServiceRegistry theServices) {
			mServices = theServices;
			return this;
		}

		/**
		 * <p>Sets a planning option in this object.</p>
		 */
		public <V> PlanContextBuilder set(final Option<V> theOption, final V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		/**
		 * <p>Sets all the given planning options in this object.</p>
		 */
		public PlanContextBuilder setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		/**
		 * <p>Adds the given namespaces to the namespaces mapping for the planner and parser.</p>
		 */
		public PlanContextBuilder namespaces(final Iterable<Namespace> theNamespaces) {
			// The set is created lazily; if it stays null, build() falls back to
			// Namespaces.DEFAULT, not an empty set. Duplicate namespaces are dropped by the set.
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.builder();
			}
			mNamespaces.addAll(theNamespaces);
			return this;		
		}
		
		/**
		 * <p>Adds a namespace mapping</p>
		 */
		public PlanContextBuilder namespace(final Namespace theNamespace) {
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.builder();
			}
			mNamespaces.add(theNamespace);
			return this;
		}

		public PlanContextBuilder connection(ConnectableConnection conn) {
			mConn = conn;
			return this;
		}
		
		/**
		 * <p>Returns a new plan-context object.</p>
		 */
		public PlanContext build() {
			// Namespaces given through the NAMESPACES option are merged with those added directly.
			if (mOptions.contains(ParserOptions.NAMESPACES)) {
				
				final Iterable<Namespace> aNamespaces = mOptions.get(ParserOptions.NAMESPACES);
				
				aNamespaces.forEach(this::namespace);
			}

			// Without an explicit registry, a default one with no services is used.
			if (mServices == null) {
				mServices = new DefaultServiceRegistry(Collections.emptySet());
			}
			return new PlanContext(mConn, mOptions, mBase, mFilter, mGraphMapper, mNamespaces == null ? Namespaces.DEFAULT : mNamespaces.build(), mServices);
		}
	}

}
