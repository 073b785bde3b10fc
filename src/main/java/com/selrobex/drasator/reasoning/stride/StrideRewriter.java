/*
 * Query-plan optimizer that replaces triple-pattern scans with their rewriting under the
 * stratified rulebase. Each optimize call creates a fresh VisitingRewriter. The visitor walks the
 * plan, turns bare scans into singleton scopes, and rewrites every scan in a scope through the
 * schema rewriter, falling back to the RuleUnfolder. Reasoning hints switch rewriting on or off
 * for a subtree only. While it rewrites, the visitor records the constants that shaped the result
 * and whether any empty term was found. Together with the rulebase UUID and the last transaction
 * id, these form the reuse decision returned with the optimized plan, along with variable info
 * extended by the variables that unfolding introduced.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.blackout.CompositeEmptyPredicateChecker;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningReuseFunction;
import com.selrobex.drasator.reasoning.blackout.QueryEmptyTermChecker;
import com.selrobex.drasator.reasoning.blackout.ReportingEmptyTermChecker;
import com.drasator.stark.vocabs.RDF;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

public class StrideRewriter extends VisitingPlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(StrideRewriter.class);

    static final String NAME = "stride.rewrite";

    /**
     * This rulebase is shared by every rewrite this optimizer performs, and its UUID becomes part
     * of each reuse decision.
     */
    private final StratifiedRulebase mRules;

    /**
     * When false, service nodes pass through unchanged.
     */
    private final boolean virtualGraphReasoning;

    /**
     * The same unfolding bound from REWRITE_LIMIT is given to every per-rewrite unfolder.
     */
    private final int rewriteLimit;

    /**
     * Combined with each rewrite's query-based checker. Setting it to null leaves only the
     * query-based checker.
     */
    private EmptyTermChecker virtualEmptyTermChecker = EmptyTermChecker.dummy();

    /**
     * Options are read once here, so later option changes do not affect this instance.
     */
    public StrideRewriter(StratifiedRulebase theRules, Metadata options) {
		mRules = theRules;
        virtualGraphReasoning = options.is(ReasoningOptions.VIRTUAL_GRAPH);
        rewriteLimit = options.get(ReasoningOptions.REWRITE_LIMIT).intValue();
	}

    public void setVirtualEmptyTermChecker(EmptyTermChecker checker) {
        this.virtualEmptyTermChecker = checker;
    }

    @Override
	public String name() {
		return NAME;
	}

    @Override
	public OptimizationResult optimize(PlanNode node, OptimizationContext cxt) throws DrasatorException {
		Preconditions.checkArgument(node != null, "Plan node to be optimized should not be null");

		LOGGER.debug("Datalog query rewriting");

		// A new visitor per call keeps the unfolder, the empty-term reporting and the sensitive
		// constants local to a single rewrite.
		VisitingRewriter visitor = createOptimizingVisitor(cxt);

		PlanNode optimized = visitor.optimize(node);

		// The reuse function is requested only after visitor.optimize has returned, because
		// emptyTerms is set in that method's finally block.
		return new OptimizationResult(optimized,
		                              visitor.getUpdatedVarInfo(),
		                              cxt.getCachedActiveGraph().getQueryDataset(),
		                              visitor.getReuseDecisionFunction());
	}

    @Override
    protected VisitingRewriter createOptimizingVisitor(OptimizationContext cxt) {
        return new VisitingRewriter(cxt);
    }

    @Override
    public TermPositionPredicate getTermPositionPredicate(OptimizationContext theContext) {
        // Subject positions yield true, and predicate and graph positions yield false. Object
        // positions yield true only for a constant predicate other than rdf:type. For example, ?s
        // ex:p ?o gives true, while ?s rdf:type ?o and ?s ?p ?o give false. Any other position
        // defers to BASE.
        return ((node, position) -> {
            switch (position) {
                case SUBJECT:
                    return true;
                case OBJECT:
                    // This cast throws if the OBJECT position is ever queried for a node that is
                    // not a ScanNode.
                    ScanNode scan = (ScanNode) node;
                    // for a ?s rdf:type ?o triple we get a triple with an unbound object which is always small
                    // for an ?s example:prop ?o we get a triple with an unbound object which may be big
                    return scan.getPredicate().isConstant() && !RDF.TYPE.equals(scan.getPredicate().getValue().value());
                case PREDICATE:
                    return false;
                case GRAPH:
                    return false;
                default:
                    return TermPositionPredicate.BASE.apply(node, position);
            }
        });
    }

    private final class VisitingRewriter extends OptimizingVisitor {

        private final OptimizationContext mContext;

        /**
         * Reasoning state at the current point of the walk. It starts ON, so scans without hints
         * are rewritten.
         */
        private Toggle mReasoning = Toggle.ON; // on by default

        private final RuleUnfolder unfolder;

        // note: used by unfolder and so needs to be local to a rewrite and not shared across different rewrites
        private final ReportingEmptyTermChecker localEmptyTermChecker;

        /**
         * Every constant recorded here, whether it came from a scan that was schema-rewritten or
         * unfolded, is passed on to the reuse decision.
         */
        private final Set<Constant> sensitiveConstants = Sets.newHashSet();

        // identifiers to base the result set reuse cache check on
        private final UUID rulebaseID = mRules.getUUID();
        /**
         * Captured when the visitor is created, so the reuse decision is tied to the database
         * state that the rewrite saw.
         */
        private final UUID lastTx;

        /**
         * Stays null until optimize finishes, after which it holds whether the reporting checker
         * saw any empty term.
         */
        private Boolean emptyTerms = null;

        VisitingRewriter(OptimizationContext theContext) {
            super(EnumSet.of(Flag.OPTIMIZE_SERVICE_BODY,
                             Flag.SINGLETON_SCOPES));
            mContext = theContext;
            // The unfolder numbers new variables after the plan's current maximum id, so they
            // cannot collide with the query's own variables.
            unfolder = new RuleUnfolder(mRules, theContext.getPlanVarInfo().getMaxVarId(), theContext.getExecutionContext().getMonitor());
            unfolder.setUnfoldingLimit(rewriteLimit);
            EmptyTermChecker emptyChecker = new QueryEmptyTermChecker(theContext.getReader(),
                                                                      QuadContexts.LOCAL,
                                                                      theContext.getExecutionContext().getMonitor());
            // The composite is used only when a virtual checker is set; otherwise the query-based
            // checker is used alone.
            if (virtualEmptyTermChecker != null) {
                emptyChecker = CompositeEmptyPredicateChecker.ofNonNull(emptyChecker, virtualEmptyTermChecker);
            }

            // The reporting wrapper records whether any term was found empty while unfolding;
            // optimize later copies that into emptyTerms.
            localEmptyTermChecker = new ReportingEmptyTermChecker(emptyChecker);
            unfolder.setEmptyTermChecker(localEmptyTermChecker);

            lastTx = IndexUtils.getLastTxID(theContext.getReader());
        }

        /**
         * Adds every variable id created by unfolding as anonymous and used. For example, a plan
         * maximum of 5 and an unfolder maximum of 8 add ids 6, 7 and 8. If the unfolder went no
         * higher, the original info is returned unchanged.
         */
        private PlanVarInfo getUpdatedVarInfo() {
            PlanVarInfo varInfo = mContext.getPlanVarInfo();
            int maxVar = varInfo.getMaxVarId();
            int unfolderMaxVar = unfolder.maxVar();
            if (unfolderMaxVar > maxVar) {
                PlanVarInfo.Builder varInfoBuilder = varInfo.toBuilder();
                for (int var = maxVar + 1; var <= unfolderMaxVar; ++var) {
                    varInfoBuilder.addVar(var);
                    varInfoBuilder.markAsAnonymous(var);
                    varInfoBuilder.markAsUsed(var);
                }
                varInfo = varInfoBuilder.build();
            }
            return varInfo;
        }

        @Override
        protected boolean updatedVars() {
            // True when the unfolder has moved the maximum variable id away from the plan's.
            return mContext.getPlanVarInfo().getMaxVarId() != unfolder.maxVar();
        }

        @Override
        public PlanNode optimize(PlanNode theRoot) {
            try {
                return super.optimize(theRoot);
            }
            finally {
                // Runs even when rewriting throws, so emptyTerms is always set and the checker is
                // closed. After this, the visitor cannot be used for another rewrite.
                emptyTerms = localEmptyTermChecker.foundEmptyTerms();
                AutoCloser.close(localEmptyTermChecker);
            }
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            // is reasoning enabled in the local scope, or do we assume disabled by default
            // and structural plan rewriters did not convert this to a scope.
            if (mReasoning == Toggle.OFF) {
                return theNode;
            }
            else {
                // A bare scan is wrapped in a singleton scope so that it goes through the scope
                // path, where the rewriting happens.
                return transform(PlanNodes.scopeOf(theNode));
            }
        }

        @Override
        protected PlanNode transform(ScopeNode scope) {
            if (mReasoning == Toggle.OFF){
                return super.transform(scope);
            }

		    // The scope is rebuilt from scratch. Each direct scan is replaced by its rewriting,
		    // and every other child is transformed recursively with this visitor, so nested hints
		    // and scopes are handled.
		    ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearNodes();
		    scope.getAllNodes().forEach(node -> {
		    	if (node instanceof ScanNode) {
		    		builder.join(rewriteScan((ScanNode) node));
		    	}
		    	else {
		    		builder.join(TransformingPlanNodeVisitor.transform(node, this));
		    	}
		    });
		    return builder.build();
		}

		private PlanNode rewriteScan(ScanNode scan) {

			// don't rewrite patterns with a variable predicate
			QueryTerm pred = scan.getPredicate();
			// A pattern with a variable predicate is left as it is and contributes no sensitive
			// constants.
			if (pred.isVariable())
				return scan;

			// don't rewrite ?x rdf:type ?type patterns (introduced by this very rewriting)
			if (pred.getValue().value().equals(RDF.TYPE) && scan.getObject().isVariable()) {
				return scan;
			}

            // Constants are recorded before either rewriting path runs, so schema-rewritten and
            // unfolded patterns count alike.
            collectSensitiveConstants(scan);

            // check if this pattern can be rewritten in a more specific manner on top of the schema
            Optional<PlanNode> schemaRewriting = StrideSchemaRewriter.rewrite(scan, mContext);
            // A schema-based rewriting takes precedence, and the unfolder is used only when there
            // is none.
            if (schemaRewriting.isPresent())
                return schemaRewriting.get();

			return unfolder.unfold(scan);
	    }

	    @Override
		protected PlanNode transform(HintNode node) {
			// The previous toggle is restored in finally, so a hint affects only its own subtree.
			// When the node has no reasoning hint, the current toggle is kept.
			Toggle prev = mReasoning;
			mReasoning = Hints.getHintValue(node, CoreHints.REASONING, mReasoning);
			try {
				return super.transform(node);
			}
			finally {
				mReasoning = prev;
			}
		}

	    @Override
        protected PlanNode transform(ServiceJoinPlanNode theNode) {
            // Each service node is rewritten through transform(ServicePlanNode), and the join
            // argument is rewritten by this visitor.
            return theNode
                .toBuilder()
                    .serviceNodes(theNode.getServiceNodes().stream().map(this::transform).collect(Collectors.toList()))
                    .arg(transform(theNode.getArg(), this))
                .build();
        }

        @Override
        protected ServicePlanNode transform(ServicePlanNode theNode) {
            if (! virtualGraphReasoning) {
                // reasoning over virtual graphs is disabled
                return theNode;
            }

            /*
            A very limited form of rewriting here. What is possible and makes sense is:
            - source is LogicalServiceQuery (others do not have a query notion, it can be some other service like
              a text search)
            - query body is SPARQL query

            For such services, just look inside and try to rewrite the nested body.
            */
            ServiceQuery serviceQuery = theNode.getQuery();
            if (serviceQuery instanceof LogicalServiceQuery && serviceQuery.isBodySparqlQuery()) {
                ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
                LogicalServiceQuery query = (LogicalServiceQuery) serviceQuery;
                PlanNode aServiceBody = query.body();
                // optimize the nested expression
                aServiceBody = transform(aServiceBody, this);
                // If the rewritten body still contains a node of type Reasoning, the whole query
                // is rejected, and the message shows that node as rendered by the explainer.
                Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);
                if (aNestedReasoningNode.isPresent()) {
                    String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), mContext.getPlanVarInfo());
                    throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
                }
                // replace the service body with the rewritten one
                aBuilder.query(query.replaceBody(aServiceBody));
                return aBuilder.build();
            }
            else {
                // Other service queries, such as non-logical ones or those without a SPARQL body,
                // are returned unchanged.
                return theNode;
            }
        }

        /**
         * Records the constants in a scan that the rewrite depends on, and always includes the
         * predicate. For rdf:type it also adds the object constant, or the subject constant only
         * when the object is not a constant. For example, :a rdf:type :A adds rdf:type and :A,
         * while ?s ex:p "v" adds only ex:p.
         */
        private void collectSensitiveConstants(ScanNode scan) {
	        if (scan.getPredicate().isConstant()) {
                sensitiveConstants.add((Constant) scan.getPredicate());
                if (RDF.TYPE.equals(scan.getPredicate().getValue().value())) {
                    // for rdf:type, the object/subject constant affects rewriting as well
                    if (scan.getObject().isConstant()) {
                        sensitiveConstants.add((Constant) scan.getObject());
                    }
                    else if (scan.getSubject().isConstant()) {
                        sensitiveConstants.add((Constant) scan.getSubject());
                    }
                }
            }
            else {
	            Stream.of(scan.getSubject(), scan.getObject())
			          .filter(Expressions::isConstant)
					  .forEach(c -> sensitiveConstants.add((Constant) c));
            }

            // A constant graph is recorded for every pattern, whatever its predicate.
            if (Expressions.isConstant(scan.getContext())) {
                sensitiveConstants.add((Constant) scan.getContext());
            }
        }

        @Override
        public ReuseDecisionFunction getReuseDecisionFunction() {
            // Fails if called before optimize has finished, because emptyTerms would still be
            // null.
            assert emptyTerms != null : "should be called after rewriting has finished";
            // The reuse check combines the rulebase UUID, the last transaction id, the sensitive
            // constants and the empty-term flag.
            return new ReuseIfPossible(rulebaseID, lastTx, sensitiveConstants, emptyTerms);
        }
    }

    /**
     * Reports a connection's reasoner state as the UUID of its rulebase, which is the same kind of
     * id recorded as rulebaseID at rewrite time.
     */
    private static final class ReuseIfPossible extends ReasoningReuseFunction {

        public ReuseIfPossible(UUID theRulebaseID,
                               UUID theLastTx,
                               Set<Constant> theSensitiveConstants,
                               boolean theEmptyTermsDetected) {
            super(theRulebaseID, theLastTx, theSensitiveConstants, theEmptyTermsDetected);
        }

        @Override
        protected UUID getReasonerStateID(ReasonerConnection conn) {
            // The cast throws if the connection passed in is not a StrideConnection.
            return ((StrideConnection) conn).getRules().getUUID();
        }
    }
}
