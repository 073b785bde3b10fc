package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntSet;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Produces the candidate joins for one pair of children. The candidates are only collected here
 * and are chosen between elsewhere. The instance keeps state between calls: the cross-product
 * warning flag and the correlated-subquery flag.
 */
class MainJoinChoiceStrategy implements JoinChoiceStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainJoinChoiceStrategy.class);

    /**
     * Right-side cardinality below this value (500000 by default) makes lookup joins unattractive
     * in ignoreLookupJoins.
     */
    private static final int LOOKUP_JOIN_RHS_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.optimization.lookup.join.rhs.threshold", 500000);

    /**
     * If a cross-product with uncorrelated operands is detected, log the first occurrence;
     * this condition can lead to incorrect results so it shouldn't be overlooked.
     */
    private boolean mLoggedUncorrelatedCrossProduct = false;

    /**
     * Flag that's set to true if an operator tree contains a correlated subquery.
     * If there's a correlated subquery within a plan we don't drop lookup joins
     * based on statistics.
     */
    private boolean mCorrSubquery = false;

    private final OptimizationContext mContext;

    /**
     * Join keys for parent joins for this node or null if there are no parent joins
     */
    private final IntSet mParentJoinKeys;

    MainJoinChoiceStrategy(final OptimizationContext theContext) {
        this.mContext = theContext;
        this.mParentJoinKeys = theContext.get(OptimizeBlockBasedOperators.PARENT_JOIN_KEYS);
    }

    @Override
    public OptimizationContext getContext() {
        return mContext;
    }

    @Override
    public List<JoinChoice> getPossibleJoins(final PlanNode theLeft,
                                             final PlanNode theRight,
                                             final OuterType theOuterType,
                                             final Expression theConstraint) {

        List<JoinChoice> aJoins = Lists.newArrayListWithExpectedSize(8);
        // True when either side has an unsorted variant. Merge-joinable keys then still go on to
        // the hash and bind candidates below.
        final boolean aUnsortedOptions = OptimizerUtil.getUnsorted(theLeft) != null || OptimizerUtil.getUnsorted(theRight) != null;
        boolean multipleJoinKeys = false;
        // Refreshed on every call so that the lookup-join cut-off in addPossibleHashOrMergeJoins
        // sees the setting for the current plan.
        mCorrSubquery = mContext.get(OptimizationContext.CORRELATED_SUBQUERY);
        for (int aJoinKey : OptimizerUtil.getJoinKeys(theLeft, theRight)) {
            final boolean aLeftJoinCxt = theLeft.getContextVars().contains(aJoinKey);
            final boolean aRightJoinCxt = theRight.getContextVars().contains(aJoinKey);
            // See if we can use a merge join
            if (OptimizerUtil.canMergeJoin(aJoinKey, theLeft, theRight)) {
                PlanNode aLeft = PlanUtil.setSortKey(theLeft, aJoinKey),
                         aRight = PlanUtil.setSortKey(theRight, aJoinKey);

                if (isEnabled(JoinType.NaryMerge)) {
                    NaryJoinPlanNode aNaryJoin = createNaryJoin(aJoinKey, aLeft, aRight, theOuterType, theConstraint);
                    if (aNaryJoin != null) {
                        aJoins.add(JoinChoice.of(aNaryJoin));
                    }
                }

                // as long as we aren't using an n-ary merge join already, add a binary merge join
                if (aJoins.isEmpty()) {
                    aJoins.add(JoinChoice.of(PlanNodes.join()
                                                      .joinKey(aJoinKey)
                                                      .merge()
                                                      .outer(theOuterType)
                                                      .constraint(theConstraint)
                                                      .left(aLeft)
                                                      .right(aRight)
                                                      .build()));
                }

                // If there are no unsorted plans or context variables we can stop here. Otherwise,
                // continue with the logic below to consider hash/bind joins as well.
                if (!aUnsortedOptions && !aLeftJoinCxt && !aRightJoinCxt) {
                    // Skipping here also skips the update of multipleJoinKeys at the end of the
                    // loop. The next key is then still treated as the first one, so hash and block
                    // bind joins stay allowed for it.
                    continue;
                }
            }

            //
            // consider hash, bind and direct hash, and merge to the right joins
            addPossibleHashOrMergeJoins(aJoinKey, theLeft, theRight, theOuterType, theConstraint, multipleJoinKeys,
                    theJoin -> {
                        if (theJoin != null) {
                            aJoins.add(JoinChoice.of(theJoin, aJoinKey));
                        }
                    });

            if (isEnabled(JoinType.Service)) {
                addPossibleServiceJoins(aJoinKey, theLeft, theRight, theOuterType, theConstraint, aJoins::add,
                                        isEnabled(JoinType.MultiWayService));
                // If the join is not an OPTIONAL, then it might also be possible to do a join to the left, e.g.
                // when the SERVICE clause is at the top of the left subtree
                if (theOuterType == OuterType.None) {
                    // Only OPTIONAL joins carry a constraint, so the swapped service join below
                    // passes null.
                    assert theConstraint == null; // no join constraint since not optional
                    addPossibleServiceJoins(aJoinKey, theRight, theLeft, theOuterType, null, aJoins::add,
                                            isEnabled(JoinType.MultiWayService));
                }
            }

            if (theOuterType == OuterType.None) {
                // try to swap sides if it's not an outer join
                addPossibleHashOrMergeJoins(aJoinKey, theRight, theLeft, OuterType.None, null,
                        multipleJoinKeys, theJoin -> {
                            if (theJoin != null) {
                                aJoins.add(JoinChoice.swapped(theJoin, aJoinKey));
                            }
                        });
            }

            // Every key after the first processed one is passed as an alternative key. For those
            // keys hash and block bind joins are disabled, while plain bind, merge and direct hash
            // joins are still considered.
            multipleJoinKeys = true;
        }

        if (aJoins.isEmpty()) {
            // Also reached when the children share no join key at all.
            return getLastResortJoins(theLeft, theRight, theOuterType, theConstraint);
        } else {
            return aJoins;
        }
    }

    /**
     * If there are no sorted arguments to merge and no appropriate binding joins then we have to use a nested loop join
     * (as a last resort) because it is the only join algorithm that supports joins where there are no sorted arguments
     * and where there are no join keys. This nested loops join can be correlated or uncorrelated,
     * the latter being a cross-product which can lead to incorrect results; in that case a warning is logged once.
     */
    protected List<JoinChoice> getLastResortJoins(PlanNode left, PlanNode right, OuterType outer, Expression constraint) {
        List<JoinChoice> lastResortJoins = new ArrayList<>();
        // The right side runs correlated to the left one. The swapped order is added only for
        // inner joins, because swapping an OPTIONAL would change which side is preserved.
        if (OptimizerUtil.safeToCorrelate(right, Collections.emptySet())) {
            lastResortJoins.add(JoinChoice.of(createJoin(JoinType.NestedLoop, -1, left, right, outer, constraint)));
        }
        if (outer == OuterType.None && OptimizerUtil.safeToCorrelate(left, Collections.emptySet())) {
            lastResortJoins.add(JoinChoice.of(createJoin(JoinType.NestedLoop, -1, right, left, outer, constraint)));
        }

        // if the correlation test failed then try the naive nested loop join
        if (lastResortJoins.isEmpty()) {
            // Warns only once per strategy instance, however many cross-products follow.
            if (!mLoggedUncorrelatedCrossProduct) {
                LOGGER.warn("Detected cross-product with uncorrelated operands. Fall back to a NestedLoopJoin which " +
                        "can cause incorrect results.");
                mLoggedUncorrelatedCrossProduct = true;
            }
            // With no correlation possible, the uncorrelated nested loop keeps the original
            // left/right order and the given outer type.
            return List.of(JoinChoice.of(createJoin(JoinType.NestedLoop, -1, left, right, outer, constraint)));
        }
        return lastResortJoins;
    }

    /**
     * Consider the following as possible joins in order to find lowest cost option available:
     *
     * <li>Unsorted left and right - Hash Join
     * <li>Left sorted on join key - Merge join right to left
     * <li>Right sorted on join key - Merge join left to right
     * <li>Direct hash join
     * <li>Block bind join or bind join
     * <li>Unsorted Left and Sorted Right - Hash Join
     * <li>Sorted Left and Unsorted Right - Hash Join
     * <li>Consider nary merge join possibilities
     *
     * @param theJoinKey the join key
     * @param theLeft    the first child of the join
     * @param theRight   the second child of the join
     * @param theOuterType   Whether the join is an OPTIONAL join
     * @param theConstraint  A constraint for optional joins
     * @param alternativeJoinKey true if this is not the first join key for the join
     * @param theCreateChoice a function that take the join and create a join choice out of it
     */
    private void addPossibleHashOrMergeJoins(final int theJoinKey,
                                             final PlanNode theLeft,
                                             final PlanNode theRight,
                                             final OuterType theOuterType,
                                             final Expression theConstraint,
                                             final boolean alternativeJoinKey,
                                             final Consumer<PlanNode> theCreateChoice) {
        final boolean aLeftBlock = isBlock(theLeft);
        boolean aHashJoinsEnabled = isEnabled(JoinType.Hash) && !alternativeJoinKey;
        final boolean aHashJoinAdaptionEnabled = canAdaptHashJoin(theLeft, theRight, theOuterType);
        // A left side that is already a block (materialized solutions with an id) never gets bind
        // or block bind joins.
        boolean aBindJoinsEnabled = isEnabled(JoinType.Bind) && !aLeftBlock ;
        boolean aBlockBindJoinsEnabled = isEnabled(JoinType.BlockBind) && !alternativeJoinKey && !aLeftBlock;
        final boolean aBindJoinsAdaptionEnabled = canAdapt(JoinType.Bind);
        final boolean aDirectHashJoinsEnabled = isEnabled(JoinType.DirectHash);
        final boolean aSortMergeJoinsEnabled = isEnabled(JoinType.SortMerge);


        // if a parent block bind join already uses this key then don't add another one
        if (aBlockBindJoinsEnabled && isParentJoinKey(theJoinKey)) {
            if (LOGGER.isDebugEnabled()) { // avoid string concat + cost of varName
                LOGGER.debug("Nested block bind joins on the same join key ignored: ?{}", mContext.getPlanVarInfo().getName(theJoinKey));
            }
            aBlockBindJoinsEnabled = false;
        }

        final MutableBoolean aJoinsAdded = new MutableBoolean(false);
        final Consumer<PlanNode> aDelegate = n -> {aJoinsAdded.setTrue(); theCreateChoice.accept(n);};

        if (aHashJoinsEnabled) {
            aDelegate.accept(createHashJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint,
                                                 aHashJoinAdaptionEnabled));
        }

        // See if there are unsorted variants we can use as well
        final PlanNode aLeftUnsorted = OptimizerUtil.getUnsorted(theLeft);
        final PlanNode aRightUnsorted = OptimizerUtil.getUnsorted(theRight);

        // When the left side has an unsorted variant, the pairing of the original left with the
        // unsorted right is not tried.
        if (aLeftUnsorted != null && aHashJoinsEnabled) {
            aDelegate.accept(createHashJoin(theJoinKey, aLeftUnsorted, theRight, theOuterType, theConstraint, aHashJoinAdaptionEnabled));

            if (aRightUnsorted != null) {
                aDelegate.accept(createHashJoin(theJoinKey, aLeftUnsorted, aRightUnsorted, theOuterType,
                                                      theConstraint, aHashJoinAdaptionEnabled));
            }
        } else if (aRightUnsorted != null  && aHashJoinsEnabled) {
            aDelegate.accept(createHashJoin(theJoinKey, theLeft, aRightUnsorted, theOuterType, theConstraint, aHashJoinAdaptionEnabled));
        }

        // See if we can't avoid a sort by sorting on theRight
        if (aSortMergeJoinsEnabled && theLeft.getSortType().isCompatible(theJoinKey)) {
            aDelegate.accept(createRightSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));

            if (aRightUnsorted != null) {
                aDelegate.accept(createRightSortAndMerge(theJoinKey, theLeft, aRightUnsorted,
                                                               theOuterType, theConstraint));
            }
        }

        // See if we can't avoid a sort by sorting on theLeft
        if (aSortMergeJoinsEnabled && theRight.getSortType().isCompatible(theJoinKey)) {

            aDelegate.accept(createLeftSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));

            if (aLeftUnsorted != null) {
                aDelegate.accept(createLeftSortAndMerge(theJoinKey, aLeftUnsorted, theRight,
                                                              theOuterType, theConstraint));
            }
        }

        // Lookup joins are skipped when hash and merge joins are available and the cardinalities
        // make lookup joins unattractive, unless there is a correlated subquery
        if (!mCorrSubquery && aHashJoinsEnabled && aSortMergeJoinsEnabled && ignoreLookupJoins(theLeft, theRight)) {
            return;
        }

        //
        // If we have a cheap DirectHash join, substitute in that Direct Hash Loop Join operator.
        //
        int aDirectHashJoinKey = !aDirectHashJoinsEnabled ? -1
                                                          : OptimizerUtil.getJoinKeyForDirectHashJoin(theLeft, theRight,
                                                                                                      mContext.getCosts());

        if (aDirectHashJoinKey == theJoinKey) {
            // The direct hash join is always given a right side labelled as sorted on the join
            // key.
            PlanNode aSortedRight = PlanUtil.setSortKey(theRight, theJoinKey);
            aDelegate.accept(createDirectHashJoin(theJoinKey, theLeft, aSortedRight, theOuterType, theConstraint));
            if (aLeftUnsorted != null) {
                aDelegate.accept(createDirectHashJoin(theJoinKey, aLeftUnsorted, aSortedRight, theOuterType, theConstraint));
            }
        } else if (aBlockBindJoinsEnabled || aBindJoinsEnabled) {
            // The block bind join is keyed on every variable assured on both sides, not only on
            // theJoinKey.
            final Set<Integer> keys = Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars());
            if (OptimizerUtil.safeForBindJoins(theRight, keys)) {

                JoinPlanNode bbj = null;
                // enable block bind joins if there are at most two shared variables, or
                // if no hash/merge join is possible (and is safe, which we check below)
                if (aBlockBindJoinsEnabled
                        && (keys.size() <= 2 || (!aHashJoinsEnabled && !aSortMergeJoinsEnabled))
                        && keys.stream().allMatch(k -> OptimizerUtil.isSafeJoinKey(k, theLeft, theRight))) {
                    bbj = PushBlockTransformer.createBlockBindJoin(theLeft, theRight, mContext);
                    if (bbj != null) {
                        // The block bind join is built without outer type or constraint. For an
                        // OPTIONAL both are applied afterwards through the builder.
                        aDelegate.accept((theOuterType != OuterType.None) ? bbj.toBuilder()
                                                                                         .outer(theOuterType)
                                                                                         .constraint(theConstraint)
                                                                                         .build() : bbj);
                    }
                }

                // A plain bind join is only the fallback when no block bind join was produced. It
                // is adaptable only for the first join key and when bind join upgrades are on.
                if (bbj == null && aBindJoinsEnabled) {
                    aDelegate.accept(createBindJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint,
                                                          aHashJoinsEnabled && aBindJoinsAdaptionEnabled));
                }
            }
        }
    }

    private boolean isParentJoinKey(final int theJoinKey) {
        // Null means there are no parent joins, so no key counts as a parent key.
        return mParentJoinKeys != null && mParentJoinKeys.contains(theJoinKey);
    }

     /**
     * Should lookup joins be ignored to avoid dropping hash/merge joins in the optimization?
     *
     * @return true if lookup joins such as BBJ or BindJ should be ignored
     */
    private boolean ignoreLookupJoins(final PlanNode theLeft, final PlanNode theRight) {
        final double rhs = theRight.getCardinality().value();
        // Lookup joins are dropped when the left side is more than ten times the right side, or
        // when the right side is below the threshold. For example, left 2,000,000 and right
        // 100,000 drops them (2,000,000 > 1,000,000). Left 1,000,000 and right 600,000 keeps them,
        // because 1,000,000 is not above 6,000,000 and 600,000 is not below 500,000.
        return theLeft.getCardinality().value() > (10 * rhs) ||
               rhs < LOOKUP_JOIN_RHS_THRESHOLD;
    }

    private boolean isBlock(final PlanNode thePlanNode) {
        // Only materialized solutions with an id count as a block.
        return thePlanNode instanceof MaterializedSolutionsPlanNode &&
                ((MaterializedSolutionsPlanNode) thePlanNode).getId() != null;
    }

    private void addPossibleServiceJoins(final int theJoinKey,
                                         final PlanNode theLeft,
                                         final PlanNode theRight,
                                         final OuterType theOuterType,
                                         final Expression theJoinCondition,
                                         final Consumer<JoinChoice> add,
                                         final boolean multiWayEnabled) {
        // The service node on the right is joined with the left side, if its query accepts that
        // left argument.
        if (theRight.getType() == PlanNodeType.Service) {
            ServicePlanNode aSvc = (ServicePlanNode) theRight;
            // if the service can handle joins to the left then make it an option
            if (aSvc.getQuery().canServiceJoin(theLeft)) {
                add.accept(new JoinChoice(PlanNodes.serviceJoin()
                                                   .serviceNode(aSvc)
                                                   .leftOuter(theOuterType == OuterType.LeftOuter)
                                                   .joinCondition(theJoinCondition)
                                                   .arg(theLeft)
                                                   .build(), theRight != theLeft, theJoinKey));
            }
        } else if (multiWayEnabled
                   && theRight.getType() == PlanNodeType.Union
                   && ((UnionPlanNode) theRight).getChildNodes().stream()
                                .allMatch(sq -> sq.getType() == PlanNodeType.Service
                                        && ((ServicePlanNode) sq).getQuery().canServiceJoin(theLeft))) {
            UnionPlanNode aUnionPlanNode = (UnionPlanNode) theRight;
            List<ServicePlanNode> aServicePlanNodes = aUnionPlanNode.getChildNodes()
                                                                    .stream()
                                                                    .map(ServicePlanNode.class::cast)
                                                                    .collect(Collectors.toList());
            // XXX: will optional join condition/left-join SERVICE cause problems here?
            add.accept(new JoinChoice(PlanNodes.serviceJoin()
                                               .serviceNodes(aServicePlanNodes)
                                               .leftOuter(theOuterType == OuterType.LeftOuter)
                                               .joinCondition(theJoinCondition)
                                               .arg(theLeft)
                                               .build(), theRight != theLeft, theJoinKey));
        }
    }

    private JoinPlanNode createBindJoin(final int theJoinKey,
                                        final PlanNode theLeft,
                                        final PlanNode theRight,
                                        final OuterType theOuterType,
                                        final Expression theConstraint,
                                        final boolean theIsAdaptable) {
        return createJoin(JoinType.Bind, theJoinKey, theLeft, theRight, theOuterType, theConstraint, theIsAdaptable);
    }

    private JoinPlanNode createDirectHashJoin(final int theJoinKey,
                                              final PlanNode theLeft,
                                              final PlanNode theRight,
                                              final OuterType theOuterType,
                                              final Expression theConstraint) {
        return createJoin(JoinType.DirectHash, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
    }

    PlanNode createLeftSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // An n-ary merge join is preferred when one can be formed. Otherwise the code falls back
        // to a binary merge with an explicit sort on the left.
        if (isEnabled(JoinType.NaryMerge)) {
             NaryJoinPlanNode aNaryJoinPlanNode = createNaryJoin(theJoinKey,
                                                                       PlanNodes.sort()
                                                                                   .sort(theJoinKey)
                                                                                   .arg(theLeft)
                                                                                   .build(),
                                                                       PlanUtil.setSortKey(theRight, theJoinKey),
                                                                       theOuterType, theConstraint);
            if (aNaryJoinPlanNode != null) {
                return aNaryJoinPlanNode;
            }
        }
        return createJoin(JoinType.Merge, theJoinKey, PlanNodes.sort().sort(theJoinKey).arg(theLeft).build(), PlanUtil.setSortKey(theRight, theJoinKey), theOuterType, theConstraint);
    }

    PlanNode createRightSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // Same as createLeftSortAndMerge, but the explicit sort is on the right side.
        if (isEnabled(JoinType.NaryMerge)) {
            NaryJoinPlanNode aNaryJoinPlanNode = createNaryJoin(theJoinKey, PlanUtil.setSortKey(theLeft, theJoinKey),
                                                                PlanNodes.sort().sort(theJoinKey).arg(theRight).build(), theOuterType, theConstraint);
            if (aNaryJoinPlanNode != null) {
                return aNaryJoinPlanNode;
            }
        }
        return createJoin(JoinType.Merge, theJoinKey, PlanUtil.setSortKey(theLeft, theJoinKey), PlanNodes.sort().sort(theJoinKey).arg(theRight).build(), theOuterType, theConstraint);
    }

    JoinPlanNode createHashJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint, boolean theIsAdaptable) {
        return createJoin(JoinType.Hash, theJoinKey, theLeft, theRight, theOuterType, theConstraint, theIsAdaptable);
    }

    NaryJoinPlanNode createNaryJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // N-ary joins are only built for inner joins without a constraint. Two plain leaves are
        // left to the binary merge join.
        if (theOuterType != OuterType.None || theConstraint != null) {
            return null;
        }
        else if (theLeft instanceof LeafNode && theRight instanceof LeafNode) {
            return null;
        }

        Collection<PlanNode> aLeftChildren = getChildrenForNaryJoin(theLeft);
        if (aLeftChildren.isEmpty()) {
            return null;
        }
        Collection<PlanNode> aRightChildren = getChildrenForNaryJoin(theRight);
        if (aRightChildren.isEmpty()) {
            return null;
        }

        // Each side must contribute at least one child, and together they need at least three. For
        // example, a leaf plus an inner merge join of two leaves gives three children.
        if (aLeftChildren.size() + aRightChildren.size() == 2) {
            return null;
        }

        return PlanNodes.naryJoin(Iterables.concat(aLeftChildren, aRightChildren), theJoinKey);
    }

    /**
     * Flattens one level for n-ary merge joins. Leaves and sorts are taken as they are, and a
     * filter only when a chain of filters ends in a leaf. An inner merge join gives its two
     * children and an n-ary join gives all of its children. Any other node yields an empty list,
     * which rules out the n-ary join.
     */
    private Collection<PlanNode> getChildrenForNaryJoin(PlanNode thePlanNode) {
        final List<PlanNode> theChildren = new ArrayList<>();
        if (thePlanNode instanceof LeafNode) {
            theChildren.add(thePlanNode);
        }
        else if (thePlanNode instanceof SortPlanNode) {
            theChildren.add(thePlanNode);
        }
        else if (thePlanNode instanceof FilterPlanNode) {
            // Check to see if there is a leaf node below, if so include ourself as a child
            thePlanNode.accept(new CancellablePlanNodeVisitor() {
                @Override
                protected void defaultVisit(PlanNode theNode) {
                    if (theNode instanceof LeafNode) {
                        theChildren.add(thePlanNode);
                    }
                    // Stops at the first node below the filters, so only the node directly under
                    // the filter chain decides.
                    cancel();
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    theNode.getArg().accept(this);
                }
            });
        }
        else if (thePlanNode instanceof MergeJoinPlanNode) {
            MergeJoinPlanNode aMergeJoinPlanNode = (MergeJoinPlanNode) thePlanNode;
            // Outer merge joins are not flattened, since their children cannot be regrouped
            // freely.
            if (!aMergeJoinPlanNode.isOuter()) {
                theChildren.add(aMergeJoinPlanNode.getLeft());
                theChildren.add(aMergeJoinPlanNode.getRight());
            }
        }
        else if (thePlanNode instanceof NaryJoinPlanNode) {
            theChildren.addAll(((NaryJoinPlanNode)thePlanNode).getChildNodes());
        }

        return theChildren;
    }

    /**
     * Can this lookup join type be adapted at runtime?
     *
     * @param theType the type of the join
     * @return true if it can be adapted
     */
    boolean canAdapt(final JoinType theType) {
        // Only bind joins depend on the upgrade setting; every other type is always reported as
        // adaptable.
        return theType != JoinType.Bind || ExecutionContext.BINDJOIN_UPGRADE;
    }

    /**
     * Can this hash join be adapted at runtime into a service join?
     *
     * @param theLeft Left side of the join
     * @param theRight Right side of the join
     * @param theOuterType Left join outer type
     * @return true if it can be adapted
     */
    boolean canAdaptHashJoin(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType) {
        // Only an inner hash join whose left side is a service node can become a service join at
        // runtime. The hash join upgrade setting and service joins must both be enabled.
        if (theOuterType == OuterType.None
            && theLeft instanceof ServicePlanNode 
                && ExecutionContext.HASHJOIN_UPGRADE
                    && isEnabled(JoinType.Service)) {

            // A sorted service result is never adapted.
            if (theLeft.getSortType().isSorted()) {
                return false;
            }

            ServiceQuery sq = ((ServicePlanNode)theLeft).getQuery();
            return sq.canServiceJoin(theRight);

        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Main join choice strategy";
    }
}
