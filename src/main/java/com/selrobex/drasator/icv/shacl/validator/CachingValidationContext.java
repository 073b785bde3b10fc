/*
 * Builds and caches the plan-backed helpers that SHACL validation uses to fetch value nodes along
 * a property path, test class membership and run SPARQL constraints, keyed by path, class IRI or
 * query text. Property paths are translated recursively into scan, property-path, union, bind and
 * scope nodes between a target variable and a value variable. When reasoning or fine-grained
 * security is on, those plans first pass through an optimization pipeline. Child contexts made by
 * newContext share the same caches, so closing any one context closes the helpers of all of them.
 * When virtual graphs are in the dataset, caching is bypassed and query-based helpers are built on
 * every call.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexTask;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.security.SecurityOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

class CachingValidationContext extends ValidationContext {

	/**
	 * Reuses the target-iteration variable so plans built here bind focus nodes under the same
	 * variable id that target iteration produces.
	 */
	private static final Variable TARGET = PlanBasedTargetIteration.TARGET;

	/**
	 * The value variable takes the id right after TARGET; sequence paths allocate their
	 * intermediate variables above the larger of the two, so ids never collide.
	 */
	private static final Variable VALUE = Expressions.variable(TARGET.getName() + 1);

	/**
	 * Filled lazily by getValueNodesProvider and shared by reference with every child context.
	 */
	private final Map<PropertyPath, ValueNodesProvider> mCachedProviders;

	/**
	 * Also holds the constant validators made for owl:Thing, owl:Nothing and unknown classes, so
	 * each class is resolved once.
	 */
	private final Map<IRI, ClassCheckValidator> mCachedClassCheckers;

	/**
	 * Keyed by the exact query text only; the named graphs passed alongside are not part of the
	 * key.
	 */
	private final Map<String, SPARQLChecker> mCachedSPARQLCheckers;

	private final ExecutionContext mExecCxt;

	/**
	 * Chosen once in the constructor, preferring PSOC when the reader supports it, and used for
	 * every scan built here so scans come back sorted by the target.
	 */
	private final IndexOrder mValuesIndexOrder;

	private final IndexConnection mIdxConn;

	/**
	 * True when the default or named graphs of the query dataset include virtual graphs; every
	 * getter then skips the caches.
	 */
	private final boolean mVGsInvolved;

	/**
	 * Taken from the execution context option; used to plan SPARQL constraints and to map the
	 * datasets built for them.
	 */
	private final GraphMapper mGraphMapper;

	/**
	 * Indicates whether or not there is fine grained security configured in the underlying
	 * {@link ConnectableConnection}.
	 */
	private final boolean mFineGrainedSecurity;

	/**
	 * Top-level constructor; contexts for nested shapes come from newContext, which shares all
	 * state built here.
	 */
	CachingValidationContext(ExecutionContext execCxt,
	                         ConnectableIndexConnection conn,
	                         Shape theShape,
	                         ViolationsCollector theCollector) {

		super(conn, theShape, theCollector, createWriter(conn));

		QueryDataset dataset = execCxt.getPlan().getQueryDataset();

		mExecCxt = execCxt;
		mCachedProviders = Maps.newHashMap();
		mCachedClassCheckers = Maps.newHashMap();
		mCachedSPARQLCheckers = Maps.newHashMap();

		mVGsInvolved = QueryDataset.areVGsInvolved(Iterables.concat(dataset.getDefaultGraphs(), dataset.getNamedGraphs()));


		// The connection must expose an IndexConnection, because the value returned by as is read
		// with get without a check.
		mIdxConn = conn.as(IndexConnection.class).get();
		// Reads the dictionary and picks the index order inside a single index transaction; only
		// the order is kept afterwards.
		Pair<MappingDictionary, IndexOrder> aReaderData = IndexUtils.doInTx(mIdxConn, (IndexTask<Pair<MappingDictionary, IndexOrder>>)c -> {
			IndexReader aReader = c.getReader();
			return Pair.create(aReader.getMappings(),
			                   IndexOrders.selectOrder(aReader, IndexOrder.PSOC));
		});

        this.mValuesIndexOrder = aReaderData.second;

		mGraphMapper = execCxt.get(ShaclValidator.GRAPH_MAPPER_OPTION);
        // Must come after mExecCxt is assigned, since isFineGrainedSecurity reads the connection
        // through it.
        mFineGrainedSecurity = isFineGrainedSecurity();
	}

	/**
	 * Uses the connection's namespaces when it is an index connection, falling back to the default
	 * namespaces, and pretty-prints the Turtle it writes.
	 */
	private static TurtleValueWriter createWriter(ConnectableConnection theConn) {
		Iterable<Namespace> aNamespaces = theConn.as(ConnectableIndexConnection.class)
		                                      .map(ConnectableIndexConnection::getNamespaces)
		                                      .orElse(Namespaces.DEFAULT);
		return new TurtleValueWriter(aNamespaces,
		                             Options.of(WriterOptions.PRETTY_PRINT, true));
	}

	/**
	 * Copies every reference from the parent, so caches, connection and index order are shared
	 * rather than duplicated.
	 */
	private CachingValidationContext(CachingValidationContext theContext,
	                                 Shape theNewShape,
	                                 ViolationsCollector theCollector) {

		super(theContext, theNewShape, theCollector);

		mExecCxt = theContext.mExecCxt;
		mCachedProviders = theContext.mCachedProviders;
		mCachedClassCheckers = theContext.mCachedClassCheckers;
		mCachedSPARQLCheckers = theContext.mCachedSPARQLCheckers;
		mIdxConn = theContext.mIdxConn;
		mValuesIndexOrder = theContext.mValuesIndexOrder;
		mVGsInvolved = theContext.mVGsInvolved;
		mGraphMapper = theContext.mGraphMapper;
		mFineGrainedSecurity = theContext.mFineGrainedSecurity;
	}

	/**
	 * Closes every cached provider and checker. A DrasatorException is rethrown as is, and any
	 * other exception is wrapped in one.
	 */
	@Override
	public void close() {

		try {
			mCachedProviders.values().forEach(ValueNodesProvider::close);
			mCachedClassCheckers.values().forEach(ClassCheckValidator::close);
			mCachedSPARQLCheckers.values().forEach(SPARQLChecker::close);
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public CachingValidationContext newContext(Shape theShape, ViolationsCollector theCollector) {
		return new CachingValidationContext(this, theShape, theCollector);
	}

	@Override
	public ClassCheckValidator getClassChecker(IRI cls) {

		// With virtual graphs a fresh query-based checker is returned each time and never stored
		// in the cache.
		if (mVGsInvolved) {
			return new QueryBasedClassCheckValidator(queryFactory, mExecCxt.getPlan().getQueryDataset(), cls);
		}

		ClassCheckValidator aValidator = mCachedClassCheckers.get(cls);

		if (aValidator == null) {
			// owl:Thing and owl:Nothing get constant validators without touching the index.
			if (cls.equals(OWL.THING)) {
				aValidator = ClassCheckValidator.forThing();
			}
			else if (cls.equals(OWL.NOTHING)) {
				aValidator = ClassCheckValidator.forNothing();
			}
			else {
				MappingDictionary dictionary = mExecCxt.getMappings();

				long aClassID = dictionary.getID(cls);

				// An ID of -3 from the dictionary is handled the same way as owl:Nothing.
				if (aClassID == -3L) {
					aValidator = ClassCheckValidator.forNothing();
				}
				else if (isReasoning()) {
					aValidator = getInferredClassChecker(Expressions.constant(cls, aClassID));
				}
				else {
					// Without reasoning, one rdf:type scan over all types, sorted by target, feeds
					// an iterator of target and type pairs that SHACLClassCheckValidator checks
					// against aClassID.
					ScanNode aClassScan = PlanNodes.scan()
					                               .subject(TARGET)
					                               .predicate(Expressions.constant(RDF.TYPE, dictionary.getID(RDF.TYPE)))
					                               .object(VALUE)
					                               .order(mValuesIndexOrder)
					                               .sort(TARGET.getName())
					                               .build();

					ExecutionContext aExecCxt = createExecutionContext(aClassScan);

					aValidator = new SHACLClassCheckValidator(aClassID,
					                                          new ReusableValueNodesIterator(TARGET.getName(),
					                                                                         VALUE.getName(),
					                                                                         dictionary,
					                                                                         aExecCxt.translate(),
					                                                                         aExecCxt.getSolutionFactory()),
					                                          aExecCxt);
				}
			}

			// Stores whichever validator was chosen, the constant ones included.
			mCachedClassCheckers.put(cls, aValidator);
		}

		return aValidator;
	}

	private ClassCheckValidator getInferredClassChecker(Constant theClass) {

		// The object is the class constant, so the plan yields only instances of that class; this
		// method is reached only when reasoning is on, so rewrite always runs the optimization
		// pipeline here.
		ScanNode aClassScan = PlanNodes.scan()
		                               .subject(TARGET)
		                               .predicate(Expressions.constant(RDF.TYPE, mExecCxt.getMappings().getID(RDF.TYPE)))
		                               .object(theClass)
		                               .build();

		Plan aRewritten = rewrite(aClassScan, PlanVarInfo.create(aClassScan));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Rewritten query plan for sh:class checking:\n{}", new ExplainRenderer().render(aRewritten));
		}

		ExecutionContext aExecCxt = createExecutionContext(aRewritten);

		// Looks up one target node at a time against the rewritten plan.
		return new PlanBasedClassCheckValidator(TARGET.getName(), aExecCxt);
	}

	@Override
	SPARQLChecker getSPARQLChecker(String theQueryString, Set<IRI> theNamedGraphs) {

		QueryDataset dataset = mExecCxt.getPlan().getQueryDataset();

		try {
			if (mVGsInvolved) {
				LOGGER.debug("Using the default SPARQL constraint checker for query\n{}", theQueryString);
				return new QueryBasedSPARQLValidator(queryFactory, dataset, theQueryString);
			}

			SPARQLChecker aChecker = mCachedSPARQLCheckers.get(theQueryString);

			if (aChecker == null) {
				// Plans the query text through the shared graph mapper before its dataset is
				// adjusted.
				Plan aPlan = PlanContext.builder()
				                        .graphMapper(mGraphMapper)
				                        .build()
				                        .planFor(theQueryString);

				// Three outcomes: the query keeps its own dataset only when the context dataset is
				// ALL_LOCAL, the query defines a dataset, and no named graphs were given; with no
				// named graphs otherwise, the context dataset replaces it; and with named graphs a
				// new dataset is assembled.
				if (dataset.equals(QueryDataset.ALL_LOCAL) && aPlan.getQueryDataset().isDefined() && theNamedGraphs.isEmpty()) {
					// default case: keep the scopes
				}
				else if (theNamedGraphs.isEmpty()) {
					// replace the query's dataset with the context dataset
					aPlan = Plan.create(aPlan.getNode(), dataset, aPlan.getVarInfo());
				}
				else {
					// drop dataset, keep default graphs, and use theNamedGraphs
					Set<Resource> defaultGraphs = aPlan.getQueryDataset().isDefined() && !aPlan.getQueryDataset().getDefaultGraphs().isEmpty() ?
					                              aPlan.getQueryDataset().getDefaultGraphs() :
					                              dataset.getDefaultGraphs();

					aPlan = Plan.create(aPlan.getNode(),
					                    QueryDataset.builder()
					                                .defaultGraphs(defaultGraphs)
					                                .namedGraphs(theNamedGraphs)
					                                .build()
					                                .map(mGraphMapper),
					                    aPlan.getVarInfo());
				}

				// Caching happens only after planning succeeds, so a query that fails to parse or
				// plan is parsed again on each call.
				aChecker = new PlanBasedSPARQLChecker(createExecutionContext(aPlan));

				mCachedSPARQLCheckers.put(theQueryString, aChecker);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Using optimized SPARQL constraint checker with query plan\n{}", new ExplainRenderer().render(aPlan));
				}
			}

			return aChecker;
		}
		catch (QueryParseException | PlanException e) {
			// Parse and planning errors become an unsupported checker carrying the message instead
			// of propagating.
			return SPARQLChecker.unsupported(e.getMessage());
		}
	}

	@Override
	public ValueNodesProvider getValueNodesProvider(PropertyPath path) {

		if (mVGsInvolved) {
			return new QueryBasedValueNodesProvider(queryFactory, mExecCxt.getPlan().getQueryDataset(), path);
		}

		// Created on first request for a path and reused for every later request with an equal
		// path.
		ValueNodesProvider aProvider = mCachedProviders.get(path);

		if (aProvider == null) {
			aProvider = createValueNodesProvider(path);

			mCachedProviders.put(path, aProvider);
		}

		return aProvider;
	}

	private boolean isReasoning() {
		return mExecCxt.getConnection().isReasoningEnabled();
	}

	private boolean isFineGrainedSecurity() {
        final Options connOptions = mExecCxt.getConnection().getConnectionProperties();
        // Fine-grained security counts as configured when either the sensitive properties or the
        // sensitive property groups option holds a non-empty value.
        return !connOptions.get(SecurityOptions.SENSITIVE_PROPERTIES.asOption()).isEmpty()
                || !connOptions.get(SecurityOptions.SENSITIVE_PROPERTY_GROUPS.asOption()).isEmpty();
	}

	private ExecutionContext createExecutionContext(PlanNode theRoot) {
		// Wraps a bare root in a plan over the context's query dataset.
		return createExecutionContext(Plan.create(theRoot, mExecCxt.getPlan().getQueryDataset()));
	}

	ExecutionContext createExecutionContext(Plan thePlan) {
		// Replaces constants in the plan with dictionary IDs and gives it an active-graph cache
		// for its own dataset; everything else is copied from the context's execution context.
		return mExecCxt.toBuilder().plan(AssignConstantIds.assign(thePlan, mExecCxt.getMappings()))
		               .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
		               .build();
	}

	private ValueNodesProvider createValueNodesProvider(PropertyPath thePath) {

		PlanNode aInitialPath = createPathPlan(thePath);

		PlanVarInfo aPathVarInfo = PlanVarInfo.create(aInitialPath);

		Plan aPathPlan = rewrite(aInitialPath, aPathVarInfo);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Rewritten query plan for sh:path {} checking:\n{}", thePath, new ExplainRenderer().render(aPathPlan));
		}

		PlanNode aPathRoot = aPathPlan.getNode();

		ExecutionContext aExecCxt = createExecutionContext(aPathPlan);

		// A fixed-sorted scan compatible with the target can be streamed directly and reused
		// across targets; property paths, unions, sequences and rewritten plans go through the
		// plan-based provider instead.
		if (aPathRoot instanceof ScanNode && aPathRoot.getSortType().isFixed() && aPathRoot.getSortType().isCompatible(TARGET.getName())) {
			return new ReusableValueNodesIterator(TARGET.getName(), VALUE.getName(), mExecCxt.getMappings(), aExecCxt.translate(),
			                                      aExecCxt.getSolutionFactory());
		}

		return new PlanBasedValueNodesProvider(TARGET.getName(), VALUE.getName(), aExecCxt);
	}

	private Plan rewrite(PlanNode thePath, PlanVarInfo theVarInfo) {

		Plan aPlan = Plan.create(thePath, mExecCxt.getPlan().getQueryDataset(), theVarInfo);

		// Plans are returned unchanged unless reasoning or fine-grained security requires a
		// rewrite.
		if (!isReasoning() && !mFineGrainedSecurity) {
			// no rewriting necessary
			return aPlan;
		}

		ConnectableConnection conn = mExecCxt.getConnection();

		OptimizationContext aContext = OptimizationContext.create(mExecCxt.copyFor(aPlan));

		PlanProfile aProfile = PlanProfileChecker.getPlanProfile(thePath, conn);

		OptimizationPipeline.OptimizationPipelineBuilder aPipelineBuilder = OptimizationPipeline.forProfile(aProfile);

		// The connection may extend the pipeline builder before it is narrowed below.
		conn.optimize(aPipelineBuilder);

        // Without reasoning only the security passes are kept, so fine-grained security applies
        // without any reasoning rewrite.
        if (!isReasoning()) {
            aPipelineBuilder = aPipelineBuilder.onlySecurity();
        }

		OptimizationPipeline aPipeline = aPipelineBuilder
				.build();

		OptimizationResult aOptResult = aPipeline.execute(aPlan, aContext);

		return aOptResult.getPlan();
	}

	private PlanNode createPathPlan(PropertyPath thePath) {
		return createPathPlan(thePath, TARGET, VALUE);
	}

	/**
	 * Recursive translation between two variables; callers swap or replace the variables to
	 * express direction and intermediate steps.
	 */
	private PlanNode createPathPlan(PropertyPath thePath, Variable theTarget, Variable theValue) {

		if (thePath instanceof PropertyPaths.PredicatePath) {
			IRI aPredicate = ((PropertyPaths.PredicatePath) thePath).getPredicate();
			return PlanNodes.scan()
			                .subject(theTarget)
			                .predicate(Expressions.constant(aPredicate, mExecCxt.getMappings().getID(aPredicate)))
			                .object(theValue)
			                .order(mValuesIndexOrder)
			                .sort(theTarget.getName())
			                .build();
		}
		else if (thePath instanceof PropertyPaths.InversePath) {
			// Inversion is expressed by swapping the target and value variables of the inner path.
			return createPathPlan(((PropertyPaths.InversePath) thePath).getPath(), theValue, theTarget);
		}
		else if (thePath instanceof PropertyPaths.ZeroOrMorePath) {
			PlanNode aPathNode = createPathPlan(((PropertyPaths.ZeroOrMorePath) thePath).getPath(), theTarget, theValue);
			return PlanNodes.propertyPath()
			                .pathStart(theTarget)
			                .pathEnd(theValue)
			                .minLength(0)
			                .path(aPathNode)
			                .build();
		}
		else if (thePath instanceof PropertyPaths.OneOrMorePath) {
			// Same shape as the zero-or-more case, but a minimum length of one excludes the node
			// itself.
			PlanNode aPathNode = createPathPlan(((PropertyPaths.UnaryPath) thePath).getPath(), theTarget, theValue);
			return PlanNodes.propertyPath()
			                .pathStart(theTarget)
			                .pathEnd(theValue)
			                .minLength(1)
			                .path(aPathNode)
			                .build();
		}
		else if (thePath instanceof PropertyPaths.ZeroOrOnePath) {

			PlanNode aPathNode = createPathPlan(((PropertyPaths.UnaryPath) thePath).getPath(), theTarget, theValue);

			// The bind over a singleton covers the zero-length step by setting the value to the
			// target itself; the inner path supplies the one-step results.
			return PlanNodes.union()
			                .children(PlanNodes.bind()
			                                   .arg(PlanNodes.singleton())
			                                   .bindTo(theValue.getName(), theTarget)
			                                   .build(),
			                          aPathNode)
			                .build();
		}
		else if (thePath instanceof PropertyPaths.SequencePath) {
			ScopeNode.ScopeNodeBuilder aScope = PlanNodes.scope();

			// With TARGET as t and VALUE as t+1, a path p1/p2/p3 joins p1 from t to t+2, p2 from
			// t+2 to t+3, and p3 from t+3 to t+1, so only the last step binds the value variable.
			int aObjVar = Math.max(theTarget.getName(), theValue.getName()) + 1;
			int aSubjVar = theTarget.getName();

			List<PropertyPath> aPaths = ((PropertyPaths.SequencePath) thePath).getPaths();

			for (int i = 0; i < aPaths.size(); i++) {
				aScope.join(createPathPlan(aPaths.get(i),
				                           Expressions.variable(aSubjVar),
				                           i == (aPaths.size() - 1) ?
				                           theValue :
				                           Expressions.variable(aObjVar)));
				aSubjVar = aObjVar;
				aObjVar++;
			}

			return aScope.build();
		}
		else if (thePath instanceof PropertyPaths.AlternativePath) {
			// Alternatives fold into a left-nested union; an empty alternative list leaves the
			// result null.
			PlanNode aNode = null;

			for (PropertyPath aPath : ((PropertyPaths.AlternativePath) thePath).getPaths()) {
				PlanNode aPathNode = createPathPlan(aPath, theTarget, theValue);

				aNode = aNode == null ? aPathNode : PlanNodes.union(aNode, aPathNode);
			}

			return aNode;
		}

		// Any other path type is rejected here.
		throw new IllegalArgumentException("Unrecognized path expression: " + thePath);
	}
}
