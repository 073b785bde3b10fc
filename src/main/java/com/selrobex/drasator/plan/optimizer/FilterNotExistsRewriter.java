/*
 * Replaces a filter of the form not(exists(body)) with an anti-join. Depending on an
 * execution-context flag, this is either a minus of the body from the argument, or a left outer
 * join with the body followed by a filter keeping rows where a body-only variable is unbound. The
 * filter is visited after its children, checked with FilterExistsRewriter.safeToRewrite, and the
 * body is fully optimized against the outer variables. rewriteAsOptional tries merge, bind,
 * direct-hash and hash joins for each join key and keeps the cheapest by cost. Candidates are
 * re-sorted when the outer sort key is a preferred key. The result finally goes through
 * SetOperatorSortType with the visitor's preferred sort keys.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.drasator.stark.impl.BooleanLiteral;

import shadow.com.google.common.google.common.collect.Ordering;

/**
 * Rewrites filter (not exists(*)) into a left outer join with a not-bound filter, or into a minus.
 */
@OptionalOptimizer
public class FilterNotExistsRewriter extends VisitingPlanNodeOptimizer {
    public static final String NAME = "filters.notexists";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new SortKeyVisitor() {
            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // Children are transformed first, and the result is cast back to a filter.
                FilterPlanNode aOriginal = (FilterPlanNode) super.transform(theNode);
                Expression aExpr = aOriginal.getConstraint();

                // Only a constraint that is directly a not around an exists qualifies; everything
                // else is returned as transformed.
                Exists aExists = aExpr instanceof Not && ((Not) aExpr).getArg() instanceof Exists ? (Exists) ((Not) aExpr).getArg() : null;

                if (aExists != null) {
                    theContext.getCosts().costOf(aOriginal).getCost();

                    return rewriteNotExists(aOriginal, aExists.getNode());
                }

                return aOriginal;

            }

            private PlanNode rewriteNotExists(FilterPlanNode theOriginalNode, PlanNode theLookupNode) {
                if (!FilterExistsRewriter.safeToRewrite(theOriginalNode.getArg(), theLookupNode)) {
                    return theOriginalNode;
                }

                OptimizationResult aLookupResult = optimizeBody(theLookupNode, theOriginalNode.getArg());
                PlanNode aLookupNode = aLookupResult.getPlanNode();

                // Returns -1 when the body assures no suitable variable; that case is remembered
                // so a projection can later drop the auxiliary variable.
                int aVar = pickNotBoundVar(theOriginalNode.getArg(), aLookupNode, theContext.getPlanVarInfo());
                boolean aNeedProjection = aVar < 0;

                if (aVar < 0) {
                    // no suitable variable in the body, bind a fresh one to true
                    aVar = createAuxVar(theOriginalNode.getArg(), aLookupNode);
                    // The bind node copies the body's sort type and cardinality, so later sort and
                    // cost decisions treat it like the body itself.
                    aLookupNode = PlanNodes.bind()
                            .bindTo(aVar, Expressions.constant(BooleanLiteral.TRUE))
                            .arg(aLookupNode)
                            .sortType(aLookupNode.getSortType())
                            .cardinality(aLookupNode.getCardinality())
                            .build();
                }

                // Null when the two sides share no join keys, since the candidate loop then never
                // runs; the original filter is kept.
                PlanNode aResult = rewriteAsOptional(theOriginalNode.getArg(), aLookupNode);


                if (aResult == null) {
                    return theOriginalNode;
                }


                mReuseFunction = ReuseDecisionFunctions.combine(mReuseFunction, aLookupResult.getReuseFunction());

                // In minus form the optimized body without the auxiliary bind is used, and the
                // outer-join candidate serves only to confirm that a join key exists.
                if(theContext.get(ExecutionContext.NOT_EXISTS_TO_MINUS)) {
                    aResult = PlanNodes.minus().left(theOriginalNode.getArg())
                            .right(aLookupResult.getPlanNode())
                            .cardinality(theOriginalNode.getCardinality())
                            .build();
                }
                else {
                    // When sortIfNeeded wrapped the join in a sort, the not-bound filter goes
                    // under the sort so the ordering stays on top.
                    if (aResult.getType() == PlanNodeType.Sort) {
                        SortPlanNode aSort = (SortPlanNode) aResult;
                        aResult = aSort.toBuilder()
                                .arg(notBoundFilter(aVar, aSort.getArg()))
                                .build();
                    }
                    else if (aResult.getType() != PlanNodeType.Filter) {
                        assert aResult.getType() == PlanNodeType.Join;
                        aResult = notBoundFilter(aVar, aResult);
                    }

                    // Only an auxiliary variable needs removing; projecting to the argument's
                    // variables restores the filter's original output.
                    aResult = !aNeedProjection
                            ? aResult
                            : PlanNodes.projection(Projection.project(ProjectionExpression.of(theOriginalNode.getArg().getAllVars())), aResult);
                }

                theContext.getCosts().costOf(aResult);
                    return new SetOperatorSortType(mPreferredSortKeys)
                            .optimizeNode(aResult, theContext);
            }

            private FilterPlanNode notBoundFilter(int theVar, PlanNode theArg) {
                // After the left outer join, a variable that only the body assures is unbound
                // exactly on outer rows with no matching body row.
                return PlanNodes.filter(Expressions.not(Expressions.bound(Expressions.variable(theVar))), theArg);
            }

            private OptimizationResult optimizeBody(PlanNode theExistsBody, PlanNode theOuterNode) {
                return ExistsExpressionOptimizer.fullOptimize(theExistsBody, theOuterNode.getAllVars(), theContext);
            }

            private PlanNode rewriteAsOptional(PlanNode theLeft, PlanNode theRight) {
                Costs aCosts = theContext.getCosts();
                // When the body is a plain scan or singleton and no smaller than the outer side,
                // only merge joins on existing order and bind joins are tried.
                boolean aTryPipelineBreakers = !isSimple(theRight) || theLeft.getCardinality().value() > theRight.getCardinality().value();
                JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join().leftOuter();
                // The outer side's single sort key, which sortIfNeeded may restore on each
                // candidate.
                int aPreviousSortKey = theLeft.getSortType().getSingleSortKey();
                // Variable info is rebuilt over a scope of both sides before their sort types are
                // initialized.
                OptimizationContext aContext = theContext.varInfo(PlanVarInfo.create(theContext.getPlanVarInfo(), PlanNodes.scopeOf(theLeft, theRight)));
                PlanNode aLeft = new InitSortTypeOptimizer().optimizeNode(theLeft, aContext);
                PlanNode aRight = new InitSortTypeOptimizer().optimizeNode(theRight, aContext);
                PlanNode aJoin = null;

                for (int aJoinKey : OptimizerUtil.getJoinKeys(aLeft, aRight)) {
                    if (OptimizerUtil.canMergeJoin(aJoinKey, aLeft, aRight)) {
                        JoinPlanNode aMergeJoin = aBuilder.merge()
                                .left(aLeft)
                                .right(aRight)
                                .joinKey(aJoinKey)
                                .build();
                        aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                    }
                    // A bind join is a candidate for every join key, whatever the sort order or
                    // the pipeline-breaker setting.
                    aJoin = pickCheaper(aJoin, aBuilder.bind()
                            .left(aLeft)
                            .right(aRight)
                            .joinKey(aJoinKey)
                            .build(), aCosts);

                    if (!aTryPipelineBreakers) {
                        continue;
                    }

                    // The outer side is already ordered on the key, so only the body needs sorting
                    // for a merge join.
                    if (aLeft.getSortType().isCompatible(aJoinKey)) {
                        JoinPlanNode aMergeJoin = aBuilder.merge()
                                .left(aLeft)
                                .joinKey(aJoinKey)
                                .right(sort(aRight, aJoinKey))
                                .build();
                        aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);

                    }
                    // The body is already ordered on the key: both a merge join with the outer
                    // side sorted and a direct-hash join become candidates.
                    if (aRight.getSortType().isCompatible(aJoinKey)) {
                        aJoin = pickCheaper(aJoin, sortIfNeeded(aBuilder.merge()
                                .right(aRight)
                                .joinKey(aJoinKey)
                                .left(sort(aLeft, aJoinKey))
                                .build(), aPreviousSortKey), aCosts);

                        aJoin = pickCheaper(aJoin, sortIfNeeded(aBuilder.joinType(JoinType.DirectHash)
                                .right(aRight)
                                .joinKey(aJoinKey)
                                .left(aLeft)
                                .build(), aPreviousSortKey), aCosts);
                    }
                    // The plain hash join is considered last for each key, and only when pipeline
                    // breakers are allowed.
                    aJoin = pickCheaper(aJoin, aBuilder.hash().left(aLeft)
                            .right(aRight)
                            .joinKey(aJoinKey)
                            .build(), aCosts);
                }

                return aJoin;
            }

            private PlanNode sortIfNeeded(PlanNode theNode, int theSortKey) {
                // A negative key skips re-sorting; otherwise the candidate is sorted when the key
                // is preferred and the candidate's order does not fit the preferred keys.
                if (theSortKey >= 0 && mPreferredSortKeys.getVarNames().contains(theSortKey)
                        && !theNode.getSortType().isCompatible(mPreferredSortKeys.getVarNames())) {
                    return sort(theNode, theSortKey);
                }
                else {
                    return theNode;
                }
            }

            private PlanNode sort(PlanNode theNode, int theSortKey) {
                // An existing sort node gets its key replaced rather than having a second sort
                // stacked on it.
                return theNode instanceof SortPlanNode
                        ? ((SortPlanNode)theNode).toBuilder()
                            .sort(theSortKey)
                            .build()
                        : PlanNodes.sort(theNode, theSortKey);
            }

            private PlanNode pickCheaper(PlanNode theOne, PlanNode theOther, Costs theCosts) {
                if (theOne == null) {
                    return theOther;
                }
                else {
                    // Ties go to the later candidate: costs 5 and 5 fail the strict comparison, so
                    // theOther is returned.
                    return theCosts.costOf(theOne).getCost() < theCosts.costOf(theOther).getCost() ? theOne : theOther;
                }
            }

            private boolean isSimple(PlanNode theExistsBody) {
                // Scopes are expanded first; only a Scan or a Singleton counts as simple.
                PlanNode aBody = ScopeExpand.expand(theExistsBody);
                switch (aBody.getType()) {
                    case Scan:
                    case Singleton:
                        return true;
                    default:
                        return false;
                }
            }

            private int pickNotBoundVar(PlanNode theOuterNode, PlanNode theLookupNode, PlanVarInfo theVarInfo) {
                // Takes the first variable the body assures that the outer side lacks and that is
                // projected or used by the plan, else -1.
                return Streams.stream(theLookupNode.getAssuredVars())
                        .filter(theVar ->
                                !theOuterNode.getAllVars().contains(theVar) &&
                                        (theVarInfo.isInProjection(theVar) || theVarInfo.isUsed(theVar)))
                        .findFirst()
                        .orElse(-1);
            }

            // first variable id above the lookup node's vars that the outer node does not use
            private int createAuxVar(PlanNode theOuterNode, PlanNode theLookupNode) {
                // Example: body vars {0,3} and outer vars {4,5} give a start of 4, skip 4 and 5,
                // and return 6; a body with no vars starts at 0.
                int aStart = theLookupNode.getAllVars().isEmpty() ? 0 : 1 + Ordering.<Integer>natural().max(theLookupNode.getAllVars());
                int i = aStart;
                while (theOuterNode.getAllVars().contains(i)) {
                    i++;
                }

                return i;
            }

            @Override
            protected boolean updatedVars() {
                return true;
            }
        };
    }
}
