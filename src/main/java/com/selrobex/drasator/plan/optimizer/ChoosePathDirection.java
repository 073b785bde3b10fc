/*
 * Chooses the evaluation direction of path and property path plan nodes, after first transforming
 * their children. For property path nodes it compares cost-model cardinality estimates when both
 * ends are constant, and it may rewrite a constant start pattern either into a filter or into a
 * fresh-variable form wrapped in a filter and a projection. Every property path reversal is marked
 * fixed, so later visits keep it. For path nodes it first runs empty-node optimization and
 * validation, then reverses when the end is constant, empty, the cheaper pattern, or a pattern
 * facing a non-pattern start. Path nodes are reversed by swapping terminals and toggling their
 * flag; property path nodes keep their terminals and toggle the flag in their evaluation info.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.query.MalformedQuery;

import java.util.Comparator;

/**
 * This optimization chooses the evaluation direction of path nodes. It uses the following
 * heuristics:
 *
 * <ol>
 *      <li>If the path start node is bound, always evaluate forward</li>
 *      <li>Else if the path end node is bound, always evaluate backward</li>
 *      <li>Else if an END pattern is provided, evaluate backward unless the START pattern
 *          has a lower or equal cardinality estimate.
 *      </li>
 * <li>Else just use the forward pattern.</li>
 * </ol>
 */
public final class ChoosePathDirection extends VisitingPlanNodeOptimizer {

    public static final String NAME = "path.direction";

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public String name() {
        // Returns the same string as NAME.
        return "path.direction";
    }

    /**
     * Holds the context for its variable info and its cost model, which the cardinality helpers
     * query.
     */
    private static final class Visitor extends OptimizingVisitor {
        private final OptimizationContext mContext;

        Visitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            // The inner path is transformed first, so nested path nodes get their direction before
            // this one; the builder carries the transformed path into each builder-based return.
            PlanNode path = transform(theNode.getPath(), this);
            PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = theNode.toBuilder()
                                                         .path(path);
            // Fixed nodes, including any that reverse() produced, keep their direction, so a
            // second pass leaves them alone.
            if (theNode.getEvaluationInfo().isFixed()) {
                return builder.build();
            }
            QueryTerm aStart = PlanNodes.getPathStart(theNode);
            QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
            PlanNode aStartPattern = theNode.getEvaluationInfo()
                                            .getPathStartNodes();

            if (aEnd.isConstant()) {
                if (aStart.isConstant()) {
                    // Each side is estimated with only that terminal bound; e.g. 500 for the start
                    // against 20 for the end reverses, while a tie stays forward.
                    if (cardinality(aStart, theNode) > cardinality(aEnd, theNode)) {
                        assert aStartPattern == null;

                        return reverse(builder, theNode.getEvaluationInfo());
                    }
                    else {
                        return builder.build();
                    }
                }
                else if (aStartPattern != null) {
                    Constant aEffectiveStart = asConstant(aStartPattern);
                    // This branch needs a non-zero minimum length and a start pattern that is a
                    // single constant. Binding the start to that constant must also be estimated
                    // no larger than the same node with default evaluation info; e.g. 30 against
                    // 200 passes, 300 against 200 does not.
                    if (theNode.getMinLength() != 0 && aEffectiveStart != null && cardinality(aEffectiveStart, (PropertyPathPlanNode) replace(aStart, aEffectiveStart, theNode)) <= cardinality(theNode.toBuilder().evaluationInfo(PropertyPathEvaluationInfo.DEFAULT).build())) {
                        // there is a better end point somewhere in the path! So start there.
                        boolean reversed = theNode.getEvaluationInfo()
                                                  .isReversed();
                        // first we need to create a new start node that doesn't already exist in the
                        // path, then the path node will bind that as a sub goal
                        Variable var = Expressions.variable(theNode.getAllVars()
                                                       .stream()
                                                       .max(Comparator.naturalOrder())
                                                       .orElse(0) + 1);

                        // The fresh variable is one past the largest variable id in the node, or 1
                        // when there are none (e.g. ids 2, 5 and 7 give 8). It takes the old end's
                        // place inside the path and the terminal slot opposite aStart, placed
                        // according to the reversed flag.
                        builder = builder.pathStart(reversed ? var : aStart)
                                         .pathEnd(reversed ? aStart : var)
                                         .path(replace(aEnd, var, theNode.getPath()));
                        // The sameTerm filter ties the fresh variable back to the constant end,
                        // and the projection limits the output to the node's original variables.
                        return PlanNodes.projection(Projection.project(theNode.getAllVars()), PlanNodes.filter(Expressions.sameTerm(var, aEnd), builder.build()));
                    } else if (aEffectiveStart != null) {
                        // The constant from the start pattern is restated as a sameTerm filter on
                        // aStart, so reversing, which drops the start pattern, keeps that
                        // restriction.
                        return PlanNodes.filter(Expressions.sameTerm(aStart, aEffectiveStart), reverse(builder, theNode.getEvaluationInfo()));
                    } else {
                        // Any other start pattern cannot be restated as a filter, so the node keeps
                        // its start pattern and forward direction.
                        return builder.build();
                    }
                }
                else {
                    // Constant end with a variable start and no start pattern: evaluate from the
                    // end.
                    return reverse(builder, theNode.getEvaluationInfo());
                }

            }
            else {
                PlanVarInfo aVarInfo = mContext.getPlanVarInfo();

                // Both terminals variable and no start pattern: reverse only when the plan's
                // variable info counts the start as used and the end as unused.
                if (aStart.isVariable() &&
                    aEnd.isVariable() &&
                    aStartPattern == null &&
                    !PlanUtil.isUsed(aEnd, aVarInfo) &&
                    PlanUtil.isUsed(aStart, aVarInfo)) {
                    return reverse(builder, theNode.getEvaluationInfo());
                }
                else {
                    return theNode;
                }
            }
        }

        private Constant asConstant(PlanNode pattern) {
            if (pattern instanceof BindPlanNode) {
                BindPlanNode bind = (BindPlanNode) pattern;
                // Recognised only as a bind over a singleton with exactly one binding whose
                // expression is a constant; any other shape gives null.
                if (bind.getArg() instanceof SingletonNode && bind.getBindings().size() == 1) {
                    Expression expr = bind.getBindings().values().iterator().next();
                    return Expressions.isConstant(expr) ? (Constant) expr : null;
                }
            }
            return null;
        }

        private PlanNode replace(QueryTerm oldTerm, QueryTerm newTerm, PlanNode pp) {
            // insertBind(false) swaps the term in place rather than adding a bind for it.
            return new PlanNodeVarReplacer().insertBind(false)
                                            .term(oldTerm, newTerm)
                                            .replace(pp);
        }

        private long cardinality(QueryTerm boundTerm, PropertyPathPlanNode pp) {
            // Estimates the node with only boundTerm bound. The opposite terminal is replaced by a
            // variable: variable 1 without a context, otherwise one derived from the context's
            // name.
            Variable newVar = pp.getContext() == null ? Expressions.variable(1) : Expressions.variable(pp.getContext().getName()+2);
            PlanNodeVarReplacer replacer = new PlanNodeVarReplacer()
                .insertBind(false)
                .term(boundTerm.equals(pp.getPathStart()) ? pp.getPathEnd() : pp.getPathStart(), newVar);
            return cardinality(replacer.replace(pp));
        }

        private long cardinality(PlanNode pp) {
            // The cost model's cardinality estimate is truncated to a long, so e.g. 12.9 compares
            // as 12.
            return (long) mContext.getCosts().costOfAll(pp).getCardinality().value();
        }

        @Override
        protected PlanNode transform(PathPlanNode theNode) {
            // Children are transformed first, then empty-node optimization may turn the node into
            // something else, which is returned without any direction choice.
            PlanNode aPreprocessed = new EmptyNodeOptimize().optimizeNode(super.transform(theNode), mContext);
            if (!(aPreprocessed instanceof PathPlanNode)) {
                return aPreprocessed;
            }

            theNode = (PathPlanNode) aPreprocessed;

            // A malformed node throws MalformedQuery here, before any direction is chosen.
            validate(theNode);

            PathTerminal aStart = theNode.getPathStart();
            PathTerminal aEnd = theNode.getPathEnd();

            if (aStart instanceof ConstantPathTerminal) {
                // start is constant, use it
                return theNode;
            }
            else if (aEnd instanceof ConstantPathTerminal) {
                // end is constant, switch
                return reverse(theNode);
            }

            if (aEnd instanceof PatternPathTerminal) {
                // end is a pattern, so choose which side to start with

                PlanNode aEndPattern = ((PatternPathTerminal) aEnd).getPattern();

                // An empty end pattern reverses ahead of any cardinality comparison.
                if (isEmpty(aEndPattern)) {
                    return reverse(theNode);
                }
                else if (aStart instanceof PatternPathTerminal) {
                    PlanNode aStartPattern = ((PatternPathTerminal) aStart).getPattern();

                    // The comparison is strict, so e.g. an end of 10 against a start of 40
                    // reverses, while 40 against 40 stays forward.
                    if (aEndPattern.getCardinality().value() < aStartPattern.getCardinality().value()) {
                        return reverse(theNode);
                    }
                }
                else {
                    // An end pattern facing a start that is neither constant nor a pattern
                    // reverses.
                    return reverse(theNode);
                }
            }

            // Neither terminal constant and no end pattern: keep the forward direction.
            return theNode;
        }

        /**
         * Check that the PathTerminals are well formed
         *
         * @param pathNode the path node to validate
         */
        private void validate(PathPlanNode pathNode) {
            PlanNode path = pathNode.getPath();
            PlanVarInfo aVarInfo = mContext.getPlanVarInfo();
            // Both terminal variables must be among the path's assured variables; the start is
            // checked first, then the end, and the first failure names its variable.
            if (!path.getAssuredVars().contains(pathNode.getPathStart().getVariable())) {
                throw new MalformedQuery("The VIA pattern does not bind ?" + aVarInfo.getName(pathNode.getPathStart().getVariable()));
            }
            if (!path.getAssuredVars().contains(pathNode.getPathEnd().getVariable())) {
                throw new MalformedQuery("The VIA pattern does not bind ?" + aVarInfo.getName(pathNode.getPathEnd().getVariable()));
            }
            validate(pathNode.getPathStart());
            validate(pathNode.getPathEnd());
        }

        private void validate(PathTerminal terminal) {
            PlanVarInfo aVarInfo = mContext.getPlanVarInfo();
            // The visitor overrides only the pattern case; a pattern that does not assuredly bind
            // the terminal's variable raises MalformedQuery with the rendered pattern.
            terminal.accept(new PathTerminalVisitor<Void>() {
                @Override
                public Void visit(PatternPathTerminal pattern) {
                    if (!pattern.getPattern().getAssuredVars().contains(terminal.getVariable())) {
                        throw new MalformedQuery(String.format("The START or END pattern\n%s\nmust bind ?%s in a non-OPTIONAL position", new ExplainRenderer().render(pattern.getPattern(), aVarInfo), aVarInfo.getName(terminal.getVariable())));
                    }

                    return null;
                }
            });
        }

        private boolean isEmpty(PlanNode thePattern) {
            return thePattern instanceof EmptyNode;
        }

        private PathPlanNode reverse(PathPlanNode theNode) {
            // Reversing twice restores the original terminals and flag.
            return theNode.toBuilder().pathStart(theNode.getPathEnd()).pathEnd(theNode.getPathStart()).reversed(!theNode.isReversed()).build();
        }

        private PropertyPathPlanNode reverse(PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder, PropertyPathEvaluationInfo evalInfo) {
            // Clears the start pattern, toggles reversed and sets fixed, which makes the fixed
            // check in transform skip this node on later visits.
            return builder
                   .evaluationInfo(evalInfo.toBuilder().startPattern(null).reversed(!evalInfo.isReversed()).fixed(true).build())
                   .build();
        }
    }
}
