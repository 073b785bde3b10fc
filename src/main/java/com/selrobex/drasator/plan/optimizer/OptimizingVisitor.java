package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.update.ModifyPlanNode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An extension of TransformingPlanNodeVisitor which defines a
 * number of convenience methods for optimizers.
 */
public abstract class OptimizingVisitor extends TransformingPlanNodeVisitor {
    /**
     * Each flag widens what the visitor descends into. The no-argument constructor sets none, so
     * EXISTS expressions and SERVICE bodies are left untouched by default.
     */
    public enum Flag {
        /**
         * Children are wrapped in a scope before they are transformed and unwrapped afterwards.
         */
        SINGLETON_SCOPES,

        /**
         * EXISTS expressions are transformed as well.
         */
        OPTIMIZE_EXISTS,

        /**
         * The body of a SERVICE node is transformed as well; otherwise the node is returned unchanged.
         */
        OPTIMIZE_SERVICE_BODY
    }

    /**
     * The function used to decide about reuse
     */
    protected ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

    private final ImmutableSet<Flag> mFlags;

    /**
     * A convenience variable for determining when a plan node had been transformed into
     * an empty node.
     */
    protected boolean mEmpty = false;

    /**
     * A convenience variable for determining when a plan node had been transformed and the optimizers should be re-run
     */
    protected boolean mTransformed = false;

    private final Supplier<List<PlanNodeOptimizer>> mDownstreamOptimizers;

    /**
     * The constants marked as sensitive during optimization.
     */
    private final Set<Constant> mSensitiveConstants = Sets.newHashSet();

    protected OptimizingVisitor() {
        this(EnumSet.noneOf(Flag.class));
    }

    protected OptimizingVisitor(Flag theFlag) {
        this(EnumSet.of(theFlag));
    }

    protected OptimizingVisitor(EnumSet<Flag> theFlags) {
        this(theFlags, Collections::emptyList);
    }

    /**
     * Here, we add an additional dependent optimizer if and only if this optimization has produced the EMPTY plan
     * @param theDownstreamOptimizers starts as a supplier of plan node optimizers
     */
    protected OptimizingVisitor(Supplier<List<PlanNodeOptimizer>> theDownstreamOptimizers) {
        this(EnumSet.noneOf(Flag.class), theDownstreamOptimizers);
    }

    protected OptimizingVisitor(EnumSet<Flag> theFlags, Supplier<List<PlanNodeOptimizer>> theDownstreamOptimizers) {
        mFlags = Sets.immutableEnumSet(theFlags);
        mDownstreamOptimizers = addEmptyOptimizer(theDownstreamOptimizers);
    }

    /**
     * The supplier reads mEmpty each time it is called, not when it is built. EmptyNodeOptimize is
     * therefore put first only if createEmpty ran before the downstream list is requested.
     */
    private Supplier<List<PlanNodeOptimizer>> addEmptyOptimizer(Supplier<List<PlanNodeOptimizer>> theDownstreamOptimizers) {
        return () -> {
            if (mEmpty) {
                return ImmutableList.<PlanNodeOptimizer>builder()
                        .add(new EmptyNodeOptimize())
                        .addAll(theDownstreamOptimizers.get())
                        .build();
            } else {
                return theDownstreamOptimizers.get();
            }
        };
    }

    /**
     * Visits the whole plan and returns the node the visitor built for the root.
     */
    public PlanNode optimize(PlanNode theRoot) {
        theRoot.accept(this);
        return getNode();
    }

    protected ReuseDecisionFunction getReuseDecisionFunction() {
        return mReuseFunction;
    }

    protected boolean updatedVars() {
        return false;
    }

    private boolean isSet(final Flag theFlag) {
        return mFlags.contains(theFlag);
    }

    @Override
    protected PlanNode transformChild(PlanNode theNode) {
        // with SINGLETON_SCOPES the child is transformed inside a scope which is removed again afterwards
        if (isSet(Flag.SINGLETON_SCOPES)) {
            return PlanNodes.nodeOrScopeUnwrapped(super.transformChild(PlanNodes.scopeOrNodeWrapped(theNode)));
        }
        else {
            return super.transformChild(theNode);
        }
    }

    /**
     * The assert only checks that the child passed in is the parent's own left child when
     * assertions are enabled; the transformation itself ignores the parent.
     */
    protected PlanNode transformLeft(BinaryPlanNode theParent, PlanNode theLeft) {
        assert theParent.getLeft() == theLeft;
        return transformChild(theLeft);
    }

    protected PlanNode transformRight(BinaryPlanNode theParent, PlanNode theRight) {
        assert theParent.getRight() == theRight;
        return transformChild(theRight);
    }

    /**
     * This method is final, so no subclass can opt into rewriting the WHERE part of an update.
     */
    @Override
    final protected PlanNode transformWhere(ModifyPlanNode theNode) {
        // the WHERE part of an update is left as it is
        return theNode.getWhere();
    }

    @Override
    protected Expression transformExists(Expression theExpression) {
        return isSet(Flag.OPTIMIZE_EXISTS) ? super.transformExists(theExpression) : theExpression;
    }

    @Override
    protected PlanNode transform(ServicePlanNode theNode) {
        if (isSet(Flag.OPTIMIZE_SERVICE_BODY)) {
            return super.transform(theNode);
        }
        else {
            return theNode;
        }
    }

    /**
     * The builder is ignored and the old node's path is returned as it is, so nothing inside a
     * path is rewritten by this visitor.
     */
    @Override
    protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
        return theOldNode.getPath();
    }

    /**
     * Creates an empty node and sets the Empty and Transformed flags.
     * @return the empty plan node
     */
    protected EmptyNode createEmpty() {
        // Setting mTransformed as well makes getDownstreamOptimizers return the list, which then
        // starts with EmptyNodeOptimize.
        mEmpty = true;
        mTransformed = true;
        return PlanNodes.empty();
    }

    protected List<PlanNodeOptimizer> getDownstreamOptimizers() {
        // downstream optimizers are only needed when this visitor transformed the plan
        return mTransformed ? mDownstreamOptimizers.get() : Collections.emptyList();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {

        // transform the constraint before the children
        Expression expr = transformExists(theNode.getConstraint());

        // The parent stays set while both children are transformed and is reset only after the
        // last child.
        currentParent(theNode);

        // cleanup() runs before each child, so the right child starts from the same visitor state
        // as the left.
        cleanup();
        JoinPlanNode.JoinNodeBuilder builder = theNode.toBuilder()
                                                      .left(transformLeft(theNode, theNode.getLeft()));
        // For Bind joins only the left child is transformed; the right child is kept from the
        // toBuilder copy.
        if (theNode.getJoinType() != JoinType.Bind) {
            cleanup();
            builder.right(transformRight(theNode, theNode.getRight()));
        }

        // A null constraint leaves the builder with whatever constraint toBuilder copied.
        if (expr != null) {
            builder.constraint(expr);
        }

        resetParent();

        return builder.build();
    }

    protected void markConstantAsSensitive(Constant exp) {
        mSensitiveConstants.add(exp);
    }

    /**
     * Returns the live set, not a copy, so later calls to markConstantAsSensitive show through it.
     */
    public Set<Constant> getSensitiveConstants() {
        return mSensitiveConstants;
    }
}
