/*
 * Marks property path plan nodes for block-based evaluation when the suggested executor is not the
 * legacy one and the node passes a shape check. Each optimization context gets its own visitor.
 * Its transform hook returns either the incoming node or a copy whose evaluation info is switched
 * to block-based, with the path start, end and path left unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import java.util.EnumSet;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This optimizes property path plan nodes to run with the block evaluator
 * if we think it is safe.
 */
@OptionalOptimizer
public final class CheckBlockPropertyPaths extends VisitingPlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckBlockPropertyPaths.class);

    @Override
    public String name() {
        return "block.property.paths";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * Per-context visitor; the operator set below lists the only node types a non-scan path may
     * contain and still qualify.
     */
    private static final class Visitor extends JoinStrategyAwareOptimizer {
        private static final EnumSet<PlanNodeType> SUPPORTED_OPERATORS =  EnumSet.of(
            PlanNodeType.Scan,
            PlanNodeType.Join,
            PlanNodeType.Union,
            PlanNodeType.Bind,
            PlanNodeType.Hint
        );


        private final OptimizationContext mContext;

        public Visitor(OptimizationContext theContext) {
            super(theContext);

            mContext = theContext;
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode pp) {
            // Callers must not pass a node already marked block-based; with assertions enabled,
            // such a node fails here.
            assert !pp.getEvaluationInfo().isBlockBased();

            if (mContext.getExecutionContext().getSuggestedExecutor() == QueryExecutors.LEGACY) {
                // they don't want block evaluation, even for the things we think should be block-evaluated.
                return pp;
            }

            if (!isSupported(pp)) {
                // The guard skips building the explain rendering of the node unless debug logging
                // is on.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Block-based evaluation for\n{}\nis not yet supported",
                                 new ExplainRenderer()
                                     .render(pp, mContext.getPlanVarInfo()));
                }

                return pp;
            }

            // these aren't fixed
            return pp.toBuilder()
                     .evaluationInfo(pp.getEvaluationInfo()
                                       .toBuilder()
                                       .blockBased()
                                       .build())
                     .build();
        }

        private boolean isSupported(PropertyPathPlanNode pp) {
            // A constant path end, a positive maximum length or a variable context each reject the
            // node before its path is walked; e.g. a maximum length of 3 returns false, while 0 or
            // below passes this check.
            if (PlanNodes.getPathEnd(pp).isConstant()) {
                return false;
            }

            if (pp.getMaxLength() > 0) {
                return false;
            }

            if (Expressions.isVariable(pp.getContext())) {
                return false;
            }

            // A bare scan qualifies without any walk.
            if (pp.getPath() instanceof ScanNode) {
                return true;
            }

            // MutableBoolean carries the result out of the anonymous visitor, because a captured
            // local must be effectively final.
            MutableBoolean supported = new MutableBoolean(true);
            pp.getPath()
              .accept(new CancellablePlanNodeVisitor() {
                  @Override
                  protected void defaultVisit(PlanNode node) {
                      // The first node whose type is outside the set clears the flag, and cancel()
                      // stops the walk, so e.g. a filter node visited anywhere in the path yields
                      // false.
                      if (!SUPPORTED_OPERATORS.contains(node.getType())) {
                          supported.setFalse();

                          cancel();
                      }
                  }
              });

            return supported.isTrue();
        }
    }
}
