/*
 * Rewrites scopes whose context is a variable into a union of copies, one per named graph of the
 * query's dataset, each with the variable replaced by that graph as a constant. The rewrite runs
 * only when the dataset names at least one graph and none of them is the default graph, a wildcard
 * or a virtual graph. Within that, a scope is expanded only if the number of named graphs does not
 * exceed an inline limit, which a system property sets and an INLINE_FROM_NAMED hint can change
 * for its subtree. A copy that loses the variable is wrapped in a bind that restores it as the
 * constant. The visitor records whether anything was inlined and whether the graph constant was
 * already present in the scope's nodes, and it uses both facts to choose the plan reuse decision.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

@OptionalOptimizer
public final class FromNamedInliner extends VisitingPlanNodeOptimizer {

    /**
     * Being static final, this is read once from the from_named_expansion_limit system property
     * and defaults to 2, so by default scopes are expanded only for datasets with one or two named
     * graphs.
     */
    static final int FROM_NAMED_LIMIT_DEFAULT = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.optimizer.from_named_expansion_limit", 2);

    @Override
    public String name() {
        return "inline.from";
    }

    @Override
    public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
        Set<Resource> aNamedGraphs = theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs();
        // The rewrite is skipped when the dataset has no named graphs or when any of them is the
        // default graph, a wildcard or virtual.
        if (!aNamedGraphs.isEmpty() && !aNamedGraphs.stream().anyMatch(g -> Contexts.isDefaultGraphOrWildcard(g) || Values.isVirtual(g))) {
            return super.optimize(theNode, theContext);
        }
        // In the skipped case the plan is returned as is, with the context's current variable info
        // and dataset.
        return new OptimizationResult(theNode, theContext.getPlanVarInfo(), theContext.getCachedActiveGraph().getQueryDataset(), true);
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // The visitor gets the reader's mapping dictionary, used to look up IDs for the graph
        // constants, and the same named graph set that optimize checked.
        return new Visitor(theContext.getReader().getMappings(), theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs());
    }

    private static final class Visitor extends OptimizingVisitor {

        private final Set<Resource> mNamedGraphs;

        private final MappingDictionary mMappings;

        /**
         * Starts at the default and changes only while the visitor is inside a hint node's
         * subtree.
         */
        private int mInlineLimit = FROM_NAMED_LIMIT_DEFAULT;

        /**
         * Set once any transformed child of an inlined scope refers to the graph being inlined as
         * a constant, and never reset.
         */
        private boolean mGraphOccursElsewhere = false;

        /**
         * True once at least one inlined copy had its context variable removed by the replacement.
         */
        private boolean mInlined = false;

        public Visitor(final MappingDictionary theMappings, final Set<Resource> theNamedGraphs) {
            mMappings = theMappings;
            mNamedGraphs = theNamedGraphs;
        }

        @Override
        protected PlanNode transform(final HintNode theNode) {
            // The previous limit is saved and restored in finally, so a hint changes the limit
            // only for its own subtree, even when the transform throws; the current limit is
            // passed as the hint's default value.
            int aOld = mInlineLimit;
            mInlineLimit = Hints.getHintValue(theNode, CoreHints.INLINE_FROM_NAMED, mInlineLimit);
            try {
                return super.transform(theNode);
            } finally {
                mInlineLimit = aOld;
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // Only scopes with a variable context are inlined; a null or constant context leaves
            // the scope to the default transform.
            Variable aContextVar = theNode.getContext() != null && theNode.getContext().isVariable() ? (Variable) theNode.getContext() : null;
            // With three named graphs and the default limit of 2, the scope is left to the default
            // transform.
            if (aContextVar != null && mNamedGraphs.size() <= mInlineLimit) {
                PlanNode aResult = null;
                boolean aLeft = true;
                // Each further copy goes alternately on the left and on the right of the union
                // built so far: for graphs g1, g2, g3, g4 in set iteration order, the result is
                // union(I4, union(union(I2, I1), I3)), where In is the copy for gn.
                for (Resource aGraph : mNamedGraphs) {
                    if (aResult == null) {
                        aResult = inline(theNode, aContextVar, aGraph);
                    } else {
                        aResult = aLeft ? PlanNodes.union(inline(theNode, aContextVar, aGraph), aResult)
                                        : PlanNodes.union(aResult, inline(theNode, aContextVar, aGraph));
                        aLeft = !aLeft;
                    }
                }
                return aResult;
            } else {
                return super.transform(theNode);
            }
        }

        /**
         * Builds one copy of the scope for a graph. The context becomes a constant that carries
         * the graph and its dictionary ID. Each node of the scope is first transformed by this
         * visitor, so nested scopes are inlined too, and then the context variable is replaced by
         * the constant without inserting binds.
         */
        private PlanNode inline(final ScopeNode theScope, final Variable theContextVar, final Resource theGraph) {
            Constant aGraph = Expressions.constant(theGraph, mMappings.getID(theGraph));
            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes().context(aGraph);
            boolean aReplaced = false;
            PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer()
                    .insertBind(false)
                    .var(theContextVar.getName(), aGraph);
            for (PlanNode aNode : theScope.getAllNodes()) {
                PlanNode aChild = TransformingPlanNodeVisitor.transform(aNode, this);
                PlanNode aInlined = aReplacer.replace(aChild);
                aBuilder = aBuilder.join(aInlined);
                // A copy counts as replaced only if the original node used the variable and the
                // inlined node no longer does.
                aReplaced |= (aNode.getAllVars().contains(theContextVar.getName()) && !aInlined.getAllVars().contains(theContextVar.getName()));
                // The graph is looked for in the child before the variable replacement, so only
                // constants already present count, and the search stops once a match has been
                // found.
                if (!mGraphOccursElsewhere) {
                    mGraphOccursElsewhere = occursIn(aChild, theGraph);
                }
            }
            mInlined |= aReplaced;
            // When the variable was removed, a bind of the variable to the graph constant is
            // placed over the scope, so the variable keeps its value for the operators above.
            return aReplaced ? PlanNodes.bind().bindTo(theContextVar.getName(), aGraph).arg(aBuilder.build()).build() : aBuilder.build();
        }

        private boolean eq(final QueryTerm theTerm, final Value theConstant) {
            // A null term or a non-constant term never matches.
            return theTerm != null && theTerm.isConstant() && theTerm.getValue().value().equals(theConstant);
        }

        /**
         * Walks the plan and sets the flag when the constant appears in a scan position, at a
         * property path's start or end, or in an expression of a join constraint, filter, order,
         * projection or bind.
         */
        private boolean occursIn(final PlanNode theNode, final Value theConstant) {
            MutableBoolean aOccurs = new MutableBoolean(false);
            theNode.accept(new CancellablePlanNodeVisitor() {
                @Override
                public void visit(final ScanNode theNode) {
                    // Scans only update the flag; the other visits below cancel the walk once the
                    // flag is set.
                    aOccurs.setValue(aOccurs.getValue() || eq(theNode.getSubject(), theConstant) ||
                                     eq(theNode.getPredicate(), theConstant) ||
                                     eq(theNode.getObject(), theConstant) ||
                                     eq(theNode.getContext(), theConstant));
                }

                @Override
                public void visit(final PropertyPathPlanNode theNode) {
                    aOccurs.setValue(aOccurs.getValue() || eq(theNode.getPathStart(), theConstant) ||
                                     eq(theNode.getPathEnd(), theConstant));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    } else {
                        cancel();
                    }
                }

                @Override
                public void visitJoin(final JoinPlanNode theNode) {
                    occursIn(theNode.getConstraint(), theConstant, aOccurs);
                    if (aOccurs.isFalse()) {
                        super.visitJoin(theNode);
                    } else {
                        cancel();
                    }
                }

                @Override
                public void visit(final FilterPlanNode theNode) {
                    occursIn(theNode.getConstraint(), theConstant, aOccurs);
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    } else {
                        cancel();
                    }
                }

                @Override
                public void visit(final OrderPlanNode theNode) {
                    theNode.getOrder().forEach(o -> occursIn(o.getExpression(), theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    } else {
                        cancel();
                    }
                }

                @Override
                public void visit(final ProjectionPlanNode theNode) {
                    Streams.stream(theNode.getProjection()).flatMap(Streams::stream).forEach(pe -> occursIn(pe.getProjectionSource(), theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    } else {
                        cancel();
                    }
                }

                @Override
                public void visit(final BindPlanNode theNode) {
                    theNode.getBindings().values().forEach(e -> occursIn(e, theConstant, aOccurs));
                    if (aOccurs.isFalse()) {
                        super.visit(theNode);
                    } else {
                        cancel();
                    }
                }
            });
            return aOccurs.getValue();

        }

        private void occursIn(final Expression theExpression, final Value theConstant, final MutableBoolean theResult) {
            // A null expression is skipped; otherwise the expression visitor shares the given flag
            // and sets it and stops at the first constant whose value equals the given one.
            if (theExpression != null) {
                theExpression.accept(new CancellableExpressionVisitor(theResult) {
                    @Override
                    public void visit(final Constant theExpr) {
                        if (theExpr.getValue().value().equals(theConstant)) {
                            setAndCancel(true);
                        }
                    }
                });
            }
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // Both flags start false and are set only by inline, so reuse is ruled out only when
            // some scope was inlined and its graph constant was already present in a transformed
            // child.
            return mInlined && mGraphOccursElsewhere ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
        }
    }
}
