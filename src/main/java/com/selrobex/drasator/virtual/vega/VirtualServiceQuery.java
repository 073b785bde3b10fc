/*
 * Presents a relational query over a virtual graph to the planner as a service query. Variables,
 * constraints and distinct-value estimates come from the base query, while explain, cardinality
 * estimation and unbatched execution use an optimized query that is built on first need and then
 * cached. The constructor records the batch size, join support and distinct-value function as
 * options, and evaluate reads the batch size to choose between one direct execution and pushing
 * argument bindings in batches. Per-variable distinct-value estimates live in a map that copies
 * made through toBuilder share by reference.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.cancellation.CancellationUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.opt.VariableConstraint;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class VirtualServiceQuery extends ServiceQuery
                                 implements ConstraintServiceQuery {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualServiceQuery.class);

	private final RelBuilderContext mRelBldCtx;

	private final VirtualTranslator mVirtualTranslator;
	
	private final RelQuery mBaseRelQuery;

	/**
	 * Null until getFinalRelQuery optimizes the base query, or already set when passed to a
	 * constructor; it is reassigned only inside that synchronized getter.
	 */
	private RelQuery mOptRelQuery;

	private final VirtualGraphMetadata mMetadata;

	private final RelExecutor mRelExecutor;

	private final ValueGeneratorFactory mValueGeneratorFactory;

	/**
	 * Read back from the options after they are set, so it is 0 whenever the join argument is not
	 * supported.
	 */
	private final int mBatchSize;

	// cache of distinct value estimates per variable
	private final Map<Integer, Cardinality> mDefaultDistinctValue;

	/**
	 * Passes a null optimized query, so optimization waits until first use, and starts with an
	 * empty distinct-value cache.
	 */
	public VirtualServiceQuery(RelBuilderContext relBldCtx,
							   @Nullable  VirtualTranslator virtualTranslator,
							   RelQuery baseRelQuery,
							   VirtualGraphMetadata metadata,
							   RelExecutor relExecutor,
							   ValueGeneratorFactory theValueGeneratorFactory,
							   boolean supportsJoinArg) {

		this(relBldCtx, virtualTranslator, baseRelQuery, null, metadata, relExecutor, theValueGeneratorFactory, supportsJoinArg, new HashMap<>());
	}

	public VirtualServiceQuery(RelBuilderContext relBldCtx,
							   @Nullable  VirtualTranslator virtualTranslator,
							   RelQuery baseRelQuery,
							   RelQuery optRelQuery,
							   VirtualGraphMetadata metadata,
							   RelExecutor relExecutor,
							   ValueGeneratorFactory theValueGeneratorFactory,
							   boolean supportsJoinArg) {

		this(relBldCtx, virtualTranslator, baseRelQuery, optRelQuery, metadata, relExecutor, theValueGeneratorFactory, supportsJoinArg, new HashMap<>());
	}

	/**
	 * The cache map is stored as given, so a map passed in through the builder is shared with the
	 * query it came from and both fill the same entries.
	 */
	public VirtualServiceQuery(RelBuilderContext relBldCtx,
							   @Nullable  VirtualTranslator virtualTranslator,
							   RelQuery baseRelQuery,
							   RelQuery optRelQuery,
							   VirtualGraphMetadata metadata,
							   RelExecutor relExecutor,
							   ValueGeneratorFactory theValueGeneratorFactory,
							   boolean supportsJoinArg,
							   Map<Integer, Cardinality> theDefaultDistinctValue) {
		super(metadata.iri());

		mRelBldCtx = relBldCtx;
		mVirtualTranslator = virtualTranslator;
		mBaseRelQuery = baseRelQuery;
		mOptRelQuery = optRelQuery;
		mMetadata = metadata;
		mRelExecutor = relExecutor;
		mValueGeneratorFactory = theValueGeneratorFactory;

		mDefaultDistinctValue = theDefaultDistinctValue;

		mOptions.set(ServiceQueryOptions.SPARQL_BODY, true);

		// The metadata's batch size applies only when join arguments are supported; otherwise the
		// batch size is 0.
		mOptions.set(ServiceQueryOptions.BATCH_SIZE, supportsJoinArg ? metadata.getBatchSize() : 0);
		mBatchSize = get(ServiceQueryOptions.BATCH_SIZE);

		mOptions.set(ServiceQueryOptions.REMOTE_CALL, true);

		// Joins are advertised only when both conditions hold: with supportsJoinArg true but a
		// metadata batch size of 0, SUPPORTS_JOINS is false.
		mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, supportsJoinArg && mBatchSize > 0);

		// distinctValues goes through this option, so by default it reaches defaultDistinctValues
		// on this instance, and replacing the option changes what distinctValues returns.
		mOptions.set(ServiceQueryOptions.DEFAULT_DISTINCT_VALUES_ESTIMATION, (ServiceQuery.DistinctValuesEstimationFunction) (theServiceQuery, theVar) -> defaultDistinctValues(theVar));
	}

	@VisibleForTesting
	public RelQuery getBaseRelQuery() {
		return mBaseRelQuery;
	}

	public VirtualTranslator getVirtualTranslator() {
		return mVirtualTranslator;
	}

	/**
	 * Synchronized so that concurrent callers run the optimizer once and all see the same cached
	 * query.
	 */
	protected synchronized RelQuery getFinalRelQuery() {
		if (mOptRelQuery == null) {
			mOptRelQuery = mRelBldCtx.optimize(mBaseRelQuery);
		}
		return mOptRelQuery;
	}

	@Override
	public ImmutableSet<Integer> getAssuredVars() {
		return mBaseRelQuery.getAssuredVars();
	}

	@Override
	public ImmutableSet<Integer> getAllVars() {
		return ImmutableSet.copyOf(mBaseRelQuery.getVarInfo().getAllVars());
	}

	public ImmutableMap<Integer, TermMap> getVarBindings() {
		return mBaseRelQuery.getVarBindings();
	}

	@Override
	public ImmutableSet<Integer> getSubjectVars() {
		return ImmutableSet.copyOf(mBaseRelQuery.getVarInfo().getSubjectVars());
	}

	@Override
	public ImmutableSet<Integer> getPredicateVars() {
		return ImmutableSet.copyOf(mBaseRelQuery.getVarInfo().getPredicateVars());
	}

	@Override
	public ImmutableSet<Integer> getObjectVars() {
		return ImmutableSet.copyOf(mBaseRelQuery.getVarInfo().getObjectVars());
	}

	@Override
	public ImmutableSet<Integer> getContextVars() {
		return ImmutableSet.copyOf(mBaseRelQuery.getVarInfo().getContextVars());
	}

	/**
	 * Only variables that have a term binding appear in the result; an assured variable gets a
	 * constraint built from its term map, and a variable that may be unbound is marked
	 * unconstrained.
	 */
	@Override
	public Map<Integer, VariableConstraint> getVarConstraints() {
		final ImmutableSet<Integer> assuredVars = getAssuredVars();
		HashMap<Integer, VariableConstraint> constraints = new HashMap<>();
		for (Map.Entry<Integer, TermMap> entry : getVarBindings().entrySet()) {
			constraints.put(entry.getKey(), assuredVars.contains(entry.getKey()) ?
				new VariableConstraint.TermMapVariableConstraint(entry.getValue()) :
				VariableConstraint.Unconstrained.UNCONSTRAINED);
		}
		return constraints;
	}

	@Override
	public Cardinality getCardinality() {
		return estimateCardinality(null, null);
	}

	@Override
	public ServiceQuery setCardinality(Cardinality theCardinality) {
		// Also stores the value on the base query, so base-query distinct estimates and this
		// object agree on the row count.
		mCardinality = theCardinality;
		mBaseRelQuery.setCardinality(mCardinality);
		return this;
	}

	@Override
	public final Cardinality estimateCardinality(ConnectableConnection conn, Options options) {

		// A verified cardinality hint overrides and is stored; an unverified hint falls through to
		// the cached or estimated value.
		if (options != null && options.get(HandleCardinalityHints.CARDINALITY_HINT).isVerified()) {
			setCardinality(options.get(HandleCardinalityHints.CARDINALITY_HINT));
			return mCardinality;
		}

		// Estimates once from the optimized query with a context for a new thread, and caches the
		// result. getCardinality passes null options, so it never sees hints.
		if (!mCardinality.isKnown()) {
			setCardinality(mRelExecutor.estimateCardinality(mRelBldCtx.reuseInNewThread(), getFinalRelQuery()));
		}
		return mCardinality;
	}

	@Override
	public String explain(PlanVarInfo varInfo, QueryTermRenderer renderer) {
		// Ignores the variable info and renderer and uses the format from the metadata; the
		// verbose form below gives the same text.
		return explain(mMetadata.getExplainFormat());
	}

	@Override
	public String explainVerbose(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
		return explain(theVarInfo, renderer);
	}

	protected String explain(ExplainFormat explainFormat) {
		RelQuery relQuery = getFinalRelQuery();

		String bindingsString = relQuery.getBindingsString();
		String varsBody = String.format("Vars=%n%s", indent(bindingsString));

		String explainBody;
		switch (explainFormat) {
			case REL_QUERY: {
				String relQueryString = RelUtil.toString(mRelBldCtx, relQuery.getRelNode()).trim();
				explainBody = String.format("RelNode=%n%s", indent(relQueryString));
				break;
			}
			case NATIVE_QUERY: {
				String nativeQuery = mRelExecutor.explain(relQuery);
				explainBody = String.format("Query=%n%s", indent(nativeQuery));
				break;
			}
			case REL_AND_NATIVE: {
				String relQueryString = RelUtil.toString(mRelBldCtx, relQuery.getRelNode()).trim();
				String nativeQuery = mRelExecutor.explain(relQuery);
				explainBody = String.format("RelNode=%n%s%nQuery=%n%s", indent(relQueryString), indent(nativeQuery));
				break;
			}
			default:
				throw new UnsupportedOperationException("Unsupported explain format: " + explainFormat);
		}

		// Produces a block such as "VirtualGraph<type><service> [#<readable cardinality>] { body,
		// Vars }". Calling getCardinality here can trigger an estimate against the executor.
		return String.format("VirtualGraph%s<%s> [#%s] {%n%s%n%s%n}",
							 mMetadata.getTypeName(), serviceTerm(), Numbers.readable((long) getCardinality().value()), explainBody, varsBody);
	}

	private String indent(String s) {
		return Strings2.indentMultiline(s, "   ");
	}

	@Override
	public Cardinality distinctValues(int theVar) {
		return mOptions.get(ServiceQueryOptions.DEFAULT_DISTINCT_VALUES_ESTIMATION).apply(this, theVar);
	}

	/**
	 * Checks the cache first. On a miss it asks the base query and caps a known estimate at the
	 * query's cardinality: 500 distinct values against a cardinality of 200 yields 200. The result
	 * is cached even when it is unknown.
	 */
	public Cardinality defaultDistinctValues(int theVar) {
		Cardinality result = mDefaultDistinctValue.get(theVar);
		if (result != null) {
			return result;
		}

		result = mBaseRelQuery.distinctValues(theVar);

		if (result.isKnown() && result.value() > mCardinality.value()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Overestimated number of distinct values for variable {} in virtual service query {}", theVar, mBaseRelQuery);
			}
			result = mCardinality;
		}
		mDefaultDistinctValue.put(theVar, result);

		return result;
	}
	
	@Override
	public Cardinality alternativeDistinctValues(int theVar) {

		RelQuery baseRelQuery = mBaseRelQuery;

		// Computed before the membership check, so the default cache is filled even for a variable
		// this query does not have.
		double defaultEstimate = defaultDistinctValues(theVar).value();

		if (!getAllVars().contains(theVar)) {
			return Cardinality.UNKNOWN;
		}
		else if (baseRelQuery.solutionsDistinctForVars(Collections.singleton(theVar))) {
			return Cardinality.of(defaultEstimate * 0.9, Accuracy.PROBABLY_ACCURATE);
		}
		else if (baseRelQuery.getVarBindings().get(theVar) instanceof ConstantTermMap) {
			return Cardinality.of(1.0, Accuracy.ACCURATE);
		}
		else {
			// Scales the default by the variable's position: with a default of 1000, a subject
			// gives 500, a predicate 10, an object 100 and a context 50, all possibly off.
			Optional<SimpleVarInfo.VarPosition> position = baseRelQuery.getVarInfo().getPosition(theVar);
			if (position.isPresent()) {
				switch (position.get()) {
					case SUBJECT:
						return Cardinality.of(defaultEstimate * 0.5, Accuracy.POSSIBLY_OFF);
					case PREDICATE:
						return Cardinality.of(defaultEstimate * 0.01, Accuracy.POSSIBLY_OFF);
					case OBJECT:
						return Cardinality.of(defaultEstimate * 0.1, Accuracy.POSSIBLY_OFF);
					case CONTEXT:
						return Cardinality.of(defaultEstimate * 0.05, Accuracy.POSSIBLY_OFF);
					default:
						return Cardinality.of(defaultEstimate * 0.5, Accuracy.POSSIBLY_OFF);
				}
			}
			else {
				return Cardinality.of(defaultEstimate, Accuracy.PROBABLY_ACCURATE);
			}
		}
	}

	/**
	 * Starts the query, then waits for its result under the execution monitor; if the monitor
	 * cancels, the running query is cancelled with the monitor's message. Rows are turned into
	 * solutions by value generators built for each binding of the given query.
	 */
	private SolutionIterator<Solution> execute(RelQuery relQuery, ExecutionContext execCtx) {

		final RelExecutor.ExecutingQuery executingQuery = mRelExecutor.execute(relQuery);

		Liveness check = execCtx.getMonitor();

		LOGGER.debug("Executing a relational query against VG {}: {}", mMetadata.iri(), relQuery);

		final RelResult result = CancellationUtil.monitorAsync(executingQuery::getResult,
															   () -> executingQuery.cancel(check.getCancellationMessage()),
															   check);

		return new SourceQueryResultToSolutionIterator(execCtx,
													   result,
													   ValueGeneratorFactory.getBindingValueGenerators(relQuery,
																									   execCtx.getMappings(),
																									   mMetadata.getDialect(),
																									   mValueGeneratorFactory,
																									   mMetadata.isPercentEncode(),
																									   mMetadata.getBaseUri()));
	}

	@Override
	public SolutionIterator<?> evaluate(ExecutionContext execCtx, Operator arg, PlanVarInfo varInfo) throws OperatorException {
		return evaluate(execCtx, arg, varInfo, null);
	}

	@Override
	public SolutionIterator<?> evaluate(ExecutionContext execCtx, Operator arg, PlanVarInfo varInfo, Set<Integer> theArgAssuredVars) throws OperatorException {
		// Without an argument operator the optimized query runs once, and the output exposes the
		// variables bound by that query. Repeated calls to getFinalRelQuery return the same cached
		// object.
		if (arg == null) {

			final SolutionIterator<Solution> serviceOp = execute(getFinalRelQuery(), execCtx);

			return new IteratorOp(execCtx, serviceOp, getFinalRelQuery().getVarBindings().keySet());
		}
		else {
			// With an argument, bindings are pushed into derived queries built from the base
			// rather than the optimized query, each run through execute; the assertion is checked
			// only when assertions are enabled.
			assert mBatchSize > 0 : "Batch size in VirtualServiceQuery must be a positive integer.";

			LOGGER.debug("Querying VG {} with batch size {}.", mMetadata.getName(), mBatchSize);
			return new PushBindings(execCtx, arg, mBaseRelQuery, mRelBldCtx.reuseInNewThread(), q -> execute(q, execCtx), mBatchSize, theArgAssuredVars);
		}
	}

	@Override
	public ServiceQuery.ServiceQueryBuilder toBuilder() {
		return new VirtualServiceQueryBuilder()
			.relBuilderContext(mRelBldCtx)
			.baseRelQuery(mBaseRelQuery)
			.optRelQuery(mOptRelQuery)
			.virtualTranslator(mVirtualTranslator)
			.metadata(mMetadata)
			.relExecutor(mRelExecutor)
			.valueGeneratorFactory(mValueGeneratorFactory)
			.supportsJoinArg(mOptions.get(ServiceQueryOptions.SUPPORTS_JOINS))
			.defaultDistinctValues(mDefaultDistinctValue);
	}

	/**
	 * Collects the constructor arguments for toBuilder; build calls the full constructor, so unset
	 * fields reach it as null or false.
	 */
	private static class VirtualServiceQueryBuilder extends ServiceQueryBuilder {

		private RelBuilderContext mRelBldCtx;

		private VirtualTranslator mVirtualTranslator;

		private RelQuery mBaseRelQuery;

		private RelQuery mOptRelQuery;

		private VirtualGraphMetadata mMetadata;

		private RelExecutor mRelExecutor;

		private ValueGeneratorFactory mValueGeneratorFactory;

		private boolean mSupportsJoinArg;

		private Map<Integer, Cardinality> mDefaultDistinctValues = new HashMap<>();

		public VirtualServiceQueryBuilder relBuilderContext(RelBuilderContext theRelBldCtx) {
			mRelBldCtx = theRelBldCtx;
			return this;
		}

		public VirtualServiceQueryBuilder virtualTranslator(VirtualTranslator theVirtualTranslator) {
			mVirtualTranslator = theVirtualTranslator;
			return this;
		}

		public VirtualServiceQueryBuilder baseRelQuery(RelQuery theBaseRelQuery) {
			mBaseRelQuery = theBaseRelQuery;
			return this;
		}

		public VirtualServiceQueryBuilder optRelQuery(RelQuery theOptRelQuery) {
			mOptRelQuery = theOptRelQuery;
			return this;
		}

		public VirtualServiceQueryBuilder metadata(VirtualGraphMetadata theMetadata) {
			mMetadata = theMetadata;
			return this;
		}

		public VirtualServiceQueryBuilder relExecutor(RelExecutor theRelExecutor) {
			mRelExecutor = theRelExecutor;
			return this;
		}

		public VirtualServiceQueryBuilder valueGeneratorFactory(ValueGeneratorFactory theValueGeneratorFactory) {
			mValueGeneratorFactory = theValueGeneratorFactory;
			return this;
		}

		public VirtualServiceQueryBuilder supportsJoinArg(boolean supportsJoinArg) {
			mSupportsJoinArg = supportsJoinArg;
			return this;
		}

		public VirtualServiceQueryBuilder defaultDistinctValues(Map<Integer, Cardinality> theDefaultDistinctValues) {
			mDefaultDistinctValues = theDefaultDistinctValues;
			return this;
		}

		@Override
		public ServiceQueryBuilder varNames(IntFunction<String> varNames) {
			return this;
		}

		@Override
		public ServiceQuery build() {
			return new VirtualServiceQuery(mRelBldCtx, mVirtualTranslator, mBaseRelQuery, mOptRelQuery, mMetadata, mRelExecutor, mValueGeneratorFactory, mSupportsJoinArg, mDefaultDistinctValues);
		}
	}

	/**
	 * Hashes only the base query; equals also compares the graph IRI, so equal objects still hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return mBaseRelQuery.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else if (obj instanceof VirtualServiceQuery) {
			VirtualServiceQuery node = (VirtualServiceQuery) obj;
			return mMetadata.iri().equals(node.mMetadata.iri())
				   && mBaseRelQuery.equals(node.mBaseRelQuery);
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ".relQuery=" + mBaseRelQuery;
	}
}
