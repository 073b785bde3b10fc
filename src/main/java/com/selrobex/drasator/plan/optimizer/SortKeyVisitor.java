package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.SortTypeUtils;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p/>
 * Extends the visitor to propagating up bottom up, sort key information to better inform optimizations.
 * </p>
 * 
 */
abstract class SortKeyVisitor extends OptimizingVisitor {

    /**
     * The preference the parent is passing down to the node now being transformed. Every method
     * that changes it saves the old value and restores it afterwards. This keeps one child's
     * preference from leaking to its siblings or back up to the parent.
     */
    SortKeyPreferences mPreferredSortKeys;

    SortKeyVisitor() {
        this(SortKeyPreferences.noPreferences());
    }

    SortKeyVisitor(SortKeyPreferences theSortKeyPreferences) {
        mPreferredSortKeys = theSortKeyPreferences;
    }

    PlanNode withPreferences(PlanNode theNode, SortKeyPreferences thePreferredSortKeys) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        mPreferredSortKeys = thePreferredSortKeys;

        PlanNode result = transform(theNode, this);

        mPreferredSortKeys = aOldPreferences;
        return result;
    }

    @Override
    protected PlanNode transform(FilterPlanNode theFilter) {
        // filters, if they can be transformed away, provide useful pruning that occurs before joins, etc. We don't
        // try to propagate any sort key preferences up the tree through filters since they can no longer be applied
        return unaryTransform(theFilter);
    }

    @Override
    protected PlanNode transform(MinusPlanNode theNode) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();
        switch (theNode.getEvaluation()) {
            case SortedHashLookup:
                // for sorted lookup, the preference is the intersection of the sort keys of the children.
                mPreferredSortKeys = SortKeyPreferences.strong(Sets.intersection(theNode.getLeft().getSortType().getSortKeys(),
                                                                            theNode.getRight().getSortType().getSortKeys()));
                // Both children get the same strong preference, built from the sort keys of the
                // original children. An empty intersection yields a strong preference on no
                // variables.
                leftVisit(theNode, aBuilder);
                rightVisit(theNode, aBuilder);
                break;
            case SkipLookup:
                // for skip lookup, the right hand side should prefer the assured variables of the left hand side
                leftVisit(theNode, aBuilder);
                // The left child is visited under the caller's preference. Only the right side is
                // asked to order by the left's assured variables.
                mPreferredSortKeys = SortKeyPreferences.strong(theNode.getLeft().getAssuredVars());
                rightVisit(theNode, aBuilder);
                break;
            case HashLookup:
            case Loop:
                // these don't need any particular sort order
                leftVisit(theNode, aBuilder);
                // The left side keeps the caller's preference; only the right side runs with none.
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                rightVisit(theNode, aBuilder);
                break;
        }
        mPreferredSortKeys = aOldPreferences;
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {

        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

        switch (theNode.getJoinType()) {

            case GraceHash:
            case BlockBind:

                // grace hash and block bind will compute the need pre-orderings of the children based on their
                // internal mechanics. Setting the preferred sort keys to none will not interfere with optimization
                // of the children
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                binaryVisit(theNode, aBuilder);
                break;

            case Bind:
            case Hash:
                // these methods don't care about stuff
                leftVisit(theNode, aBuilder);
                // The left side keeps the caller's preference; only the right side runs with none.
                mPreferredSortKeys = SortKeyPreferences.noPreferences();
                rightVisit(theNode, aBuilder);
                break;
            case NestedLoop:
                // The left child keeps the caller's preference. The right gets a weak preference,
                // chosen in order: the left's assured vars if any are among the right's sort keys,
                // else all left vars if any overlap, else none. For example, left assured {x},
                // left all {x,y} and right keys {y} give weak {x,y}.
                leftVisit(theNode, aBuilder);
                Set<Integer> aRightKeys = theNode.getRight().getSortType().getSortKeys();
                Set<Integer> aLeftAssured = theNode.getLeft().getAssuredVars();

                if (!Sets.intersection(aLeftAssured, aRightKeys).isEmpty()) {
                    // if we have assured sort vars on the lefthand side that intersect with the sort keys on the
                    // right hand side, we want ordering in the assured vars of the left
                    // hand side.
                    mPreferredSortKeys = SortKeyPreferences.weak(aLeftAssured);
                }
                else if (!Sets.intersection(theNode.getLeft().getAllVars(), aRightKeys).isEmpty()) {
                    mPreferredSortKeys = SortKeyPreferences.weak(theNode.getLeft().getAllVars());
                }
                else {
                    mPreferredSortKeys = SortKeyPreferences.noPreferences();
                }
                rightVisit(theNode, aBuilder);
                break;
            case DirectHash:
                leftVisit(theNode, aBuilder);
                // Only the right side is asked, strongly, for join key order. The left is visited
                // under the caller's preference.
                mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());
                rightVisit(theNode, aBuilder);
                break;
            case Merge:
                // if we know we are going to order by the join key of the left and right hand sides, then it is accurate
                // to think that the parent either wants that order or inherits that order as the parent operators
                // propagate there orderings by their primary sort variable as well
                mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());
                // This is set before binaryVisit so that both children are asked for the join key
                // order.
                binaryVisit(theNode, aBuilder);
                break;
            default:
                // Every join type must be handled above, so a new type fails here instead of
                // silently inheriting the caller's preference.
                throw new IllegalArgumentException("Unknown join type " + theNode.getJoinType());
        }

        mPreferredSortKeys = aOldPreferences;

        return aBuilder.build();
    }

    /**
     * Marks theOldNode as the current parent while the child is transformed, then clears it. The
     * child is read from the builder and replaced there.
     */
    void leftVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        theBuilder.left(transform(theBuilder.getLeft(), this));
        resetParent();
    }

    void rightVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        theBuilder.right(transform(theBuilder.getRight(), this));
        resetParent();
    }

    @Override
    protected PlanNode transform(NaryJoinPlanNode theNode) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        // Every operand of the n-ary join is asked, strongly, to be ordered on its single join
        // key.
        mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());

        PlanNode result = naryTransform(theNode);
        mPreferredSortKeys = aOldPreferences;
        return result;
    }

    @Override
    protected PlanNode transform(SortPlanNode theNode) {
        // throw away any existing ordering requirements as we are about to impose one

        return unaryVisit(theNode, SortKeyPreferences.noPreferences());
    }

    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        // Grouped aggregation weakly prefers input ordered by the group variables.
        if (!theNode.getGroupVars().isEmpty()) {
            return unaryVisit(theNode, SortKeyPreferences.weak(theNode.getGroupVars()));
        }
        // bulk aggregate ops need just need something ... anything (prefer aggregate arguments)
        final Set<Integer> aArgVars = Sets.newHashSet();
        // Collects every variable that appears in any aggregate expression. If none appear, the
        // preference is weak on an empty set.
        theNode.getAggregates().values().forEach(aAgg -> aAgg.accept(new BaseExpressionVisitor() {

            @Override
            public void visit(Variable theProvider) {
                aArgVars.add(theProvider.getName());
            }
        }));
        return unaryVisit(theNode, SortKeyPreferences.weak(aArgVars));
    }

    @Override
    protected PlanNode transform(DistinctPlanNode theNode) {
        return forDistinct(theNode);
    }

    @Override
    protected PlanNode transform(ReducedPlanNode theNode) {
        return forDistinct(theNode);
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        // If the caller's variables are compatible with what the bind would produce over unsorted
        // input, they are passed down weakly. A strong preference therefore becomes weak below a
        // bind.
        final SortType bindSortKeys = SortTypeUtils.forBind(theNode.getBindings(), SortType.UNSORTED);
        // if my caller cares, push them down to my child
        if (bindSortKeys.isCompatible(mPreferredSortKeys.getVarNames())) {
            return unaryVisit(theNode, SortKeyPreferences.weak(mPreferredSortKeys.getVarNames()));
        }
        return super.transform(theNode);
    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        // Same rule as for binds: a compatible caller preference is passed down, always as weak.
        final SortType projectionSortKeys = SortTypeUtils.forProjection(SortType.UNSORTED, theNode.getProjection());
        // if my caller cares, push them down to my child
        if (projectionSortKeys.isCompatible(mPreferredSortKeys.getVarNames())) {
            return unaryVisit(theNode, SortKeyPreferences.weak(mPreferredSortKeys.getVarNames()));
        }
        return super.transform(theNode);
    }

    private PlanNode forDistinct(UnaryPlanNode theNode) {
        // now we can reduce the list to the variables referenced in the child node. It might seem sensible to
        // wait for a Scan but we need to look through BindPlanNode types too. So for scope/other select statements
        // with a Group By on ?x and a subselect that binds ?x .. it's a magical situation.

        // TODO: does this comment indicate that we should just visit the nodes and let them solve the problem? I'm not sure
        // TODO: that they will just magically happen as a result of the scan selection/pattern choice
        Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), theNode.getArg().getAllVars());
        boolean aIsStrong = mPreferredSortKeys.isStrong();
        // Worked example: a strong {x,y} with child vars {y,z} becomes strong {y}. A weak {w} with
        // no overlap becomes weak {y,z}, i.e. all of the child's variables. A strong preference
        // with no overlap passes down unchanged.
        if (aCombinedPreference.isEmpty()) {
            return unaryVisit(theNode, aIsStrong ? mPreferredSortKeys : SortKeyPreferences.weak(theNode.getArg().getAllVars()));
        }
        else {
            return unaryVisit(theNode, aIsStrong ? SortKeyPreferences.strong(aCombinedPreference)
                                                 : SortKeyPreferences.weak(aCombinedPreference));
        }
    }

    /**
     * The child's preference is swapped in only for this unary transform, then the caller's is
     * restored.
     */
    protected PlanNode unaryVisit(UnaryPlanNode theNode, SortKeyPreferences thePreferredSortKeys) {
        SortKeyPreferences aOldPreferences = mPreferredSortKeys;
        mPreferredSortKeys = thePreferredSortKeys;
        PlanNode result = unaryTransform(theNode);
        mPreferredSortKeys = aOldPreferences;
        return result;
    }


}
