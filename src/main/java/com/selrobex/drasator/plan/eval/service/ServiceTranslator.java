/*
 * Plan optimizer that swaps logical service nodes with constant service IRIs for their physical
 * translations, each wrapped in a translation-result node. optimize builds a variable-info
 * builder, walks the plan with a transforming visitor that can name and allocate variables, and
 * returns the rewritten plan with the extended variable info. The visitor gathers the service
 * queries it translates and the constants in body scan positions that a query's term-position
 * predicate rejects. These feed ReuseIfPossible, which allows a cached plan to be reused only if
 * no gathered query is closed and no sensitive constant changed.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.TermPosition;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.InitSortTypeOptimizer;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

public class ServiceTranslator implements PlanNodeOptimizer {

    public static final String NAME = "service.translate";

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) {
        // The builder starts from the context's variable info and is marked with its used
        // variables. varInfo::addVar becomes the visitor's allocator, so variables created during
        // translation appear in varInfo.build().
        final PlanVarInfo.Builder varInfo = PlanVarInfo.builder(theContext.getPlanVarInfo());
        varInfo.markAsUsed(theContext.getPlanVarInfo().getUsedVars());

        ServiceTranslatorVisitor visitor = new ServiceTranslatorVisitor(theContext, varInfo::getName, varInfo::addVar);
        PlanNode translated = TransformingPlanNodeVisitor.transform(theNode, visitor);
        // The visitor's service-query set is passed to ReuseIfPossible as is, after the transform
        // has finished filling it.
        return new OptimizationResult(translated,
                                      varInfo.build(),
                                      theContext.getCachedActiveGraph(),
                                      new ReuseIfPossible(visitor.getServiceQueries(), visitor.getSensitiveConstants()));
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class ServiceTranslatorVisitor extends OptimizingVisitor {

        private final IntFunction<String> mVarNames;

        private final Function<String, Integer> mVarAllocator;

        private final OptimizationContext mOptimizationContext;

        /**
         * A HashSet relies on ServiceQuery's abstract equals and hashCode, so equal queries are
         * recorded once; the initial capacity is 2.
         */
        private final Set<ServiceQuery> mServiceQueries = new HashSet<>(2);

        private ServiceTranslatorVisitor(final OptimizationContext context,
                                  final IntFunction<String> varNames,
                                  final Function<String, Integer> varAllocator) {
            this.mVarNames = varNames;
            this.mVarAllocator = varAllocator;
            this.mOptimizationContext = context;
        }

        @Override
        protected PlanNode transform(final ServiceTranslationResultPlanNode theNode) {
            // Nodes that already hold a translation result are returned unchanged and are not
            // translated again.
            return theNode;
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            // Only logical queries whose service term is not a variable are translated; all other
            // service nodes fall through to the final return unchanged. The query is recorded
            // before translation.
            if (!theNode.getQuery().serviceTerm().isVariable() && theNode.getQuery() instanceof LogicalServiceQuery) {
                mServiceQueries.add(theNode.getQuery());

                LogicalServiceQuery logicalQuery = (LogicalServiceQuery) theNode.getQuery();

                PlanNode translated = logicalQuery.toPhysicalQuery(mOptimizationContext,
                                                                   theNode.getContext(),
                                                                   mVarNames,
                                                                   mVarAllocator,
                                                                   theNode.isSilent());
                // The physical plan inherits the logical node's cardinality estimate.
                translated.setCardinality(theNode.getCardinality());

                // If translation produced another service node whose query has a plan body, each
                // scan in that body is visited to find sensitive constants.
                if (translated instanceof ServicePlanNode) {
                    ServiceQuery query = ((ServicePlanNode) translated).getQuery();
                    if (query instanceof PlanNodeBodyServiceQuery) {
                        final TermPositionPredicate servicePosPredicate =
                                ((PlanNodeBodyServiceQuery) query).getTermPositionPredicate();
                        ((PlanNodeBodyServiceQuery) query).body().accept(new BasePlanNodeVisitor() {
                            @Override
                            public void visit(final ScanNode scan) {
                                // For subject, predicate, object and graph in turn, a constant
                                // that the service's term-position predicate rejects for that
                                // position is marked sensitive; the graph is checked only when a
                                // context exists. Example: a constant predicate IRI rejected for
                                // PREDICATE is marked, and reuse then depends on whether the
                                // constant map changes it.
                                if (scan.getSubject().isConstant() &&
                                    !servicePosPredicate.apply(scan, TermPosition.SUBJECT))
                                {
                                    markConstantAsSensitive((Constant) scan.getSubject());
                                }
                                if (scan.getPredicate().isConstant() &&
                                    !servicePosPredicate.apply(scan, TermPosition.PREDICATE))
                                {
                                    markConstantAsSensitive((Constant) scan.getPredicate());
                                }
                                if (scan.getObject().isConstant() &&
                                    !servicePosPredicate.apply(scan, TermPosition.OBJECT))
                                {
                                    markConstantAsSensitive((Constant) scan.getObject());
                                }
                                if (scan.getContext() != null &&
                                    scan.getContext().isConstant() &&
                                    !servicePosPredicate.apply(scan, TermPosition.GRAPH))
                                {
                                    markConstantAsSensitive((Constant) scan.getContext());
                                }
                            }
                        });
                    }
                    // Wrapping keeps the logical query next to its physical form, and the
                    // ServiceTranslationResultPlanNode overload leaves the wrapper alone on later
                    // visits.
                    return PlanNodes.serviceTranslationResult(translated, logicalQuery);
                }
                else {
                    // sort type optimizer runs a second time to keep track of the result order requirements

                    PlanNode transformed = PlanNodes.serviceTranslationResult(translated, logicalQuery);
                    // Non-service translations go through InitSortTypeOptimizer again on the
                    // wrapped node to track result order requirements.
                    return new InitSortTypeOptimizer().optimizeNode(transformed, mOptimizationContext);
                }
            }
            return theNode;
        }

        Set<ServiceQuery> getServiceQueries() {
            return mServiceQueries;
        }
    }

    /**
     * Determine the appropriate {@link ReuseDecision} for this optimization: if there are service queries replace the
     * upstream plan and invalidate if the sensitive constants have changed.
     */
    private static final class ReuseIfPossible implements ReuseDecisionFunction {

        final Collection<ServiceQuery> mServiceQueries;

        final Set<Constant> mSensitive;

        ReuseIfPossible(Collection<ServiceQuery> theServiceQueries,
                        Set<Constant> theSensitive) {
            this.mServiceQueries = theServiceQueries;
            this.mSensitive = theSensitive;
        }

        @Override
        public ReuseDecision decide(final PlanCacheContext theUnoptimizedPlanContext,
                                    final Plan theOptimizedPlan,
                                    final UnaryOperator<Constant> theConstantMap,
                                    final UnaryOperator<Constant> theInverseMap)
        {
            // A closed service query rules out reuse before sensitive constants are checked.
            if (mServiceQueries.stream()
                    .anyMatch(ServiceQuery::isClosed))
            {
                return ReuseDecision.ReplaceNotReused;
            }

            // If no query is closed, reuse depends only on whether the sensitive-constant check
            // against theConstantMap reports a change.
            return isSensitiveConstantChanged(theConstantMap) ? ReuseDecision.ReplaceNotReused : ReuseDecision.Reused;
        }

        @Override
        public Set<Constant> getSensitiveConstants() {
            return mSensitive;
        }

        @Override
        public Optional<ReuseDecision> getConstant() {
            // With no service queries translated the decision is fixed at Reused; otherwise it is
            // left empty, so the outcome comes from decide.
            return mServiceQueries.isEmpty() ? Optional.of(ReuseDecision.Reused) : Optional.empty();
        }
    }
}
