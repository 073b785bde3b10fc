/*
 * Rewrites groups of triple-pattern scans in a query plan against the ontology held in the
 * reasoner state, so that plain evaluation of the rewritten plan also returns answers that follow
 * from the ontology. optimize registers builtin keywords with the index reader and builds a fresh
 * RewritingToPlanNodeContext. It then lets the inherited visitor walk the plan. For each scan
 * group the visitor clausifies the scans and runs Blackout with an emptiness checker scoped to the
 * active graphs. It turns each clause of the resulting union of conjunctive queries into a plan
 * node and unions them. Along the way the visitor records the reasoner state ID, the last
 * transaction, the constants touched and whether empty terms were found, and these decide plan
 * reuse.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.CompositeEmptyPredicateChecker;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.operator.impl.MarkerConstant;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.CollectConstants;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.GraphUpdatePlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningReuseFunction;
import com.selrobex.drasator.reasoning.RewritingStrategy;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Each instance is bound to one reasoner state and one default rewriting strategy, and it builds a
 * new visitor for each optimization.
 */
final class BlackoutRewriter extends VisitingPlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

	static final String NAME = "blackout";

	private final BlackoutReasonerState mReasonerState;

	private final boolean mVirtualGraphReasoning;

	private final Supplier<EmptyTermChecker> mExternalEmptyPredicateChecker;

	private final RewritingStrategy mDefaultRewritingStrategy;

	/**
	 * Replaced at the start of every optimize call before the base class visits the plan, because
	 * rewriteScans, transformGraphUpdatePlanNode and createVarInfo all read it; its var info
	 * builder gathers the variables that the rewriting introduces.
	 */
	private RewritingToPlanNodeContext mRewritingToPlanNodeContext;

	BlackoutRewriter(final BlackoutReasonerState theReasonerState, boolean theVirtualGraphReasoning, Supplier<EmptyTermChecker> externalEmptyPredicateChecker, RewritingStrategy theRewritingStrategy) {
		mReasonerState = theReasonerState;
		mVirtualGraphReasoning = theVirtualGraphReasoning;
		mExternalEmptyPredicateChecker = externalEmptyPredicateChecker;
		mDefaultRewritingStrategy = theRewritingStrategy;
	}

	@Override
	public String name() {
		return NAME;
	}

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
		BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());

		// The context must exist before super.optimize runs, since the visitor created there
		// converts rewritings through it.
		mRewritingToPlanNodeContext = new RewritingToPlanNodeContext(theContext.getPlanVarInfo(), theContext.getReader(), mReasonerState.getNonIndividuals());
		final OptimizationResult aResult = super.optimize(theNode, theContext);
		// The rewriting can introduce variables the input plan never had, so the var info is
		// rebuilt from the shared builder instead of reusing the original.
		final PlanVarInfo aVarInfo = createVarInfo(aResult.getPlanNode(), theContext.getPlanVarInfo(), mRewritingToPlanNodeContext.getPlanVarInfoBuilder());
		// The marker test runs on the input node, not the rewritten one; if any marker constant is
		// present, the plan is never reused, whatever reuse function the visitor produced.
		return new OptimizationResult(aResult.getPlanNode(), aVarInfo, aResult.getDataset(),
		                              containsMarkerConstants(theNode) ? ReuseDecisionFunctions.NEVER_REUSE : aResult.getReuseFunction(),
		                              aResult.getDownstreamOptimizers());
	}

    private boolean containsMarkerConstants(PlanNode theRoot) {
	    return CollectConstants.collectConstants(theRoot).stream().anyMatch(c -> c instanceof MarkerConstant);
    }

    /**
     * Walks every variable id from 0 to getMaxVarId inclusive. A named variable that the original
     * plan does not know (getVarId returns -1) and that is not projected is marked anonymous. Any
     * id the original plan used stays marked used. For example, a rewriting variable at id 7 with
     * no counterpart in the query and no place in the projection becomes anonymous.
     */
    private PlanVarInfo createVarInfo(final PlanNode theRewrittenNode, final PlanVarInfo theOriginalVarInfo,
                                      final PlanVarInfo.Builder theRewrittenVarInfoBuilder) {
		final PlanVarInfo rewrittenVarInfo = PlanVarInfo.create(theRewrittenVarInfoBuilder, theRewrittenNode);
		for (int i = 0; i <= rewrittenVarInfo.getMaxVarId(); i++) {
			final String varName = rewrittenVarInfo.getName(i);
			if (varName != null && theOriginalVarInfo.getVarId(varName) == -1 && !rewrittenVarInfo.isInProjection(i)) {
				theRewrittenVarInfoBuilder.markAsAnonymous(i);
			}
			if (theOriginalVarInfo.isUsed(i)) {
				theRewrittenVarInfoBuilder.markAsUsed(i);
			}
		}
		return theRewrittenVarInfoBuilder.build();
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	@Override
	public TermPositionPredicate getTermPositionPredicate(OptimizationContext cxt) {
		// Subjects always qualify; objects qualify only under a constant predicate other than
		// rdf:type; predicates and graphs never do. Any other position falls back to the BASE
		// predicate.
		return (n, p) -> {
			switch (p) {
				case SUBJECT:
					return true;
				case OBJECT:
					// The OBJECT case casts to ScanNode, so callers must pass only scan nodes for
					// that position.
					ScanNode scan = (ScanNode) n;
					return (scan.getPredicate().isConstant() && !RDF.TYPE.equals(scan.getPredicate().getValue().value()));
				case PREDICATE:
				case GRAPH:
					return false;
			}
			return TermPositionPredicate.BASE.apply(n, p);
		};
	}

	@Override
	protected RewriteVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new RewriteVisitor() {

			// True by default; transform(ServicePlanNode) clears it while a service body is being
			// rewritten and then restores it.
			private boolean mCheckEmpty = true;

			// Accumulates across every scan group this visitor rewrites, and is handed to
			// ReuseIfPossible as the set of constants that the result depends on.
			private final Set<Constant> mSensitiveConstants = Sets.newHashSet();
	        private final UUID mReasonerStateID = mReasonerState.getID();
            // Captured once, when the visitor is created, so the reuse function compares against
            // the transaction current at optimization time.
            private final UUID mLastTx = IndexUtils.getLastTxID(theContext.getReader());
            // Sticky flag: once any group's checker reports empty terms, it stays true for the
            // rest of the visit.
            private boolean mEmptyTerms = false;

			private UUID getReasonerStateID(OptimizationContext theContext) {
                try {
                    ReasonerConnection reasonerConnection = theContext.getConnection().as(ConnectableReasonerConnection.class).get().getReasonerConnection();
                    return ((BlackoutConnection) reasonerConnection).getReasonerState().getID();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public PlanNode optimize(PlanNode theRoot) {
                // Every subtree is rewritten with the default strategy given to the constructor.
                return rewrite(theRoot, mDefaultRewritingStrategy, theContext);
            }

			@Override
			public ReuseDecisionFunction getReuseDecisionFunction() {
				return new ReuseIfPossible(mReasonerStateID, mLastTx, mSensitiveConstants, mEmptyTerms);
			}

			// With a constant predicate, records the predicate; for rdf:type it also records the
			// class (the object) or, if the object is a variable, a constant subject. With a
			// variable predicate it records a constant subject and object. A constant graph
			// context is always recorded. For example, ?x rdf:type :Person adds rdf:type and
			// :Person.
			private void collectSensitiveConstants(final Collection<ScanNode> theScans) {
				PlanNodeVisitor collector = new BasePlanNodeVisitor() {
					@Override
					public void visit(final ScanNode scan) {
						if (scan.getPredicate().isConstant()) {
							mSensitiveConstants.add((Constant) scan.getPredicate());
							if (RDF.TYPE.equals(scan.getPredicate().getValue().value())) {
								if (scan.getObject().isConstant()) {
									mSensitiveConstants.add((Constant) scan.getObject());
								} else if (scan.getSubject().isConstant()) {
									mSensitiveConstants.add((Constant) scan.getSubject());
								}
							}
						}
						else {
							Stream.of(scan.getSubject(), scan.getObject())
							      .filter(Expressions::isConstant)
							      .forEach(c -> mSensitiveConstants.add((Constant) c));
						}

						if (Expressions.isConstant(scan.getContext())) {
							mSensitiveConstants.add((Constant) scan.getContext());
						}
					}
				};
				theScans.forEach(s -> s.accept(collector));
			}

			@Override
			protected PlanNode rewriteScans(final Collection<ScanNode> theScans) throws Exception {
				// The stopwatch is never reset, so each logged time is the total elapsed since the
				// group started, not the cost of one step.
				Stopwatch w = Stopwatch.createStarted();
				collectSensitiveConstants(theScans);
				ScansClausifier aClausifier = new ScansClausifier(mReasonerState.getKb(), theContext.getReader(), theContext.getPlanVarInfo());
				LOGGER.debug("Scans clausifier in {}", w);
				QueryClausificationResult queryClausification = aClausifier.clausify(theScans);
				LOGGER.debug("Query clausifier in {}", w);
				// Returns null when the scans cannot be clausified.
				if (queryClausification == null) {
						return null;
				}

				// The first scan's scope and graph context stand for the whole group, so the
				// collection must be non-empty and its scans must share scope and context.
				ScanNode aFirst = Iterables.getFirst(theScans, null);

				QueryDataset.Scope aScansScope = aFirst.getScope();
				QueryTerm aCxtVar = aFirst.getContext();

				// The checker stays open until the plan nodes are built, because QueryToPlanNode
				// also receives it and uses it during transform.
				try (ReportingEmptyTermChecker queryEmptyChecker = getQueryEmptyChecker(theContext.getReader(), theContext.getActiveGraphIDs(aScansScope, aCxtVar), theContext.getExecutionContext().getMonitor())) {
					Blackout rewriter = new Blackout(mReasonerState.getClausificationResult(), queryEmptyChecker);
					RewritingResult aRewritingResult = rewriter.rewrite(queryClausification.getQuery(), theContext.getExecutionContext().getMonitor());
					LOGGER.debug("Rewrite query wrt ontology in {}", w);
					// Read after rewrite has finished, so it reflects every emptiness check that
					// Blackout made for this group.
					mEmptyTerms |= queryEmptyChecker.foundEmptyTerms();

					// An empty union means the rewriting yielded no queries, and null is returned
					// as in the clausification case.
					if (aRewritingResult.getUCQ().isEmpty()) {
						return null;
					}

					if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
						StringBuilder aRenderedScans = new StringBuilder();
						QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
						for (ScanNode theScan : theScans) {
							//noinspection StringBufferReplaceableByString
							aRenderedScans.append(aRenderer.render(theScan.getSubject(), theScan.getPredicate(), theScan.getObject())).append(", ");
						}
						// The substring strips the trailing ", " from the last rendered scan.
						LOGGER.debug("Query contains a datalog rewriting for scans [{}].", aRenderedScans.toString().substring(0, aRenderedScans.length() - 2));
					}

                    QueryToPlanNode aQueryToPlanNode = new QueryToPlanNode(mRewritingToPlanNodeContext,
                                                                           queryClausification.variables(),
                                                                           new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), aScansScope),
                                                                           aCxtVar,
                                                                           aRewritingResult,
                                                                           queryEmptyChecker);
                    return rewritingToPlanNode(aQueryToPlanNode);
				}
			}

			// Returns the DUMMY checker while emptiness checks are off. Otherwise, if the
			// reasoner's global checker is trivial, it builds a query-time checker over the active
			// graphs; if not, it takes the global checker's view of the included graphs. The
			// result is combined with whatever the external supplier gives and wrapped so that
			// empty terms are reported.
			private ReportingEmptyTermChecker getQueryEmptyChecker(final IndexReader theReader, final QuadContexts theActiveGraphIDs,
			                                                       final CancelCheck theCheck) {

				if (!mCheckEmpty) {
					return ReportingEmptyTermChecker.DUMMY;
				}
				EmptyTermChecker aGlobalChecker = mReasonerState.getEmptyPredicateChecker();
				EmptyTermChecker aLocalChecker = aGlobalChecker.isTrivial()
				                                        ? new QueryEmptyTermChecker(theReader, theActiveGraphIDs, theCheck)
				                                        : aGlobalChecker.getView(theActiveGraphIDs.included);
                return new ReportingEmptyTermChecker(CompositeEmptyPredicateChecker.ofNonNull(aLocalChecker, mExternalEmptyPredicateChecker.get()));
			}

			private PlanNode rewritingToPlanNode(final QueryToPlanNode theQueryToPlanNode) throws DrasatorException {
				// Clauses are ordered by similarity before conversion, so the union's branches
				// follow that order; branches that convert to an Empty node are dropped before the
				// non-redundant union is built.
				Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theQueryToPlanNode.mRewritingResult.getUCQ());
				List<PlanNode> aPlanNodes = Lists.newArrayList();
				for (Clause clause : aClauses) {
					PlanNode aNode = theQueryToPlanNode.transform(clause);
					if (aNode.getType() != PlanNodeType.Empty) {
						aPlanNodes.add(aNode);
					}
				}
				return PlanNodes.createNonRedundantUnion(aPlanNodes);
			}

            @Override
            protected PlanNode transform(ServiceJoinPlanNode theNode) {
                // Each service node goes through the ServicePlanNode transform, and the join
                // argument goes through this visitor.
                return theNode.toBuilder()
                              .serviceNodes(theNode.getServiceNodes().stream().map(this::transform).collect(Collectors.toList()))
                              .arg(transform(theNode.getArg(), this))
                              .build();
            }

            @Override
            protected ServicePlanNode transform(ServicePlanNode theNode) {
                // Service bodies are rewritten only when virtual-graph reasoning is enabled.
                if (!mVirtualGraphReasoning) {
                    return theNode;
                }

                final ServiceQuery serviceQuery = theNode.getQuery();
                if (!(serviceQuery instanceof LogicalServiceQuery) || !serviceQuery.isBodySparqlQuery()) {
                    // REVIEW: don't know how to handle complex service queries (SPARQL, etc)
                    return theNode;
                }

                final ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();

                // The previous flag is saved rather than assumed true, so nested services restore
                // the state of their enclosing body.
                final boolean aCheckEmpty = mCheckEmpty;

                try {
                    // disable emptiness checking for service patterns
                    mCheckEmpty = false;

                    final LogicalServiceQuery query = (LogicalServiceQuery) serviceQuery;

                    PlanNode aServiceBody = query.body();
                    aServiceBody = transform(aServiceBody, this);

                    // Any Reasoning node still present after the body has been rewritten cannot be
                    // expressed in the service query, so the whole transform fails with a rendered
                    // copy of that node.
                    final Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);

                    if (aNestedReasoningNode.isPresent()) {
                        // a reasoning node left inside the service body can't be turned into plan nodes
                        final String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), theContext.getPlanVarInfo());
                        throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
                    }

                    aBuilder.query(query.replaceBody(aServiceBody));
                }
                finally {
                    // Restored in finally, so an exception from the body leaves emptiness checking
                    // as it was for the scans that follow.
                    mCheckEmpty = aCheckEmpty;
                }

                return aBuilder.build();
            }

            @Override
            protected PlanNode transform(final AddPlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            @Override
            protected PlanNode transform(final CopyPlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            @Override
            protected PlanNode transform(final MovePlanNode theNode) {
                return transformGraphUpdatePlanNode(theNode);
            }

            private PlanNode transformGraphUpdatePlanNode(GraphUpdatePlanNode theNode) {
                // The update node is first turned into an ordinary plan using the shared var info
                // builder, then its scopes are collapsed and it is visited; getNode returns the
                // visitor's result for that tree.
                final PlanNode aNode = UpdatePlanNodes.transform(theNode, mRewritingToPlanNodeContext.getPlanVarInfoBuilder());

                ScopeCollapse.collapse(aNode).accept(this);

                return getNode();
            }
        };
	}

	/**
	 * Reuse checks are inherited; this subclass only supplies how to read the reasoner state ID
	 * from a connection, which must be a BlackoutConnection for the cast to succeed.
	 */
	private static final class ReuseIfPossible extends ReasoningReuseFunction {

		public ReuseIfPossible(UUID theSchemaID, UUID theLastTx, Set<Constant> theSensitiveConstants, boolean theEmptyTermsDetected) {
			super(theSchemaID, theLastTx, theSensitiveConstants, theEmptyTermsDetected);
		}

		@Override
		protected UUID getReasonerStateID(ReasonerConnection conn) {
			return ((BlackoutConnection) conn).getReasonerState().getID();
		}
	}
}
