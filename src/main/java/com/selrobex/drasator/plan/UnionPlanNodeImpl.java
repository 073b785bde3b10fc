/*
 * Implements the union plan node and its builder. The builder collects children, cost and
 * cardinality, and validate rejects an empty child list. createNode derives the node's sort order
 * and variable sets from the children: positional variable sets, assured variables and sort keys
 * keep only what every child has, while the set of all variables gathers every child's variables.
 * toBuilder feeds only children, cost and cardinality back into a new builder, so a rebuilt node
 * recomputes those derived sets rather than carrying them over.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

final class UnionPlanNodeImpl extends AbstractNaryPlanNode implements UnionPlanNode {

    private UnionPlanNodeImpl(final List<PlanNode> theChildren, final SortType theSortType, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
        super(theChildren, theSortType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    /**
     * Used by copy(); everything is handed to the parent's copy constructor, since this class adds
     * no fields.
     */
    private UnionPlanNodeImpl(final UnionPlanNodeImpl theUnionNode) {
        super(theUnionNode);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Union;
    }

    @Override
    public UnionPlanNodeBuilder toBuilder() {
        // The sort type is not passed along; createNode recomputes it from the children together
        // with the variable sets.
        return new UnionPlanNodeBuilderImpl()
                .children(mChildNodes)
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public String toString() {
        // The sort-keys part is printed only for a sorted node; otherwise the text holds just
        // cardinality and cost.
        return "Union(" + (getSortType().isSorted() ? "sort keys=" + getSortType().getSortKeys() + " " : "") + "card=" + getCardinality() + " cost=" + getCost() +  ")";
    }

    @Override
    public UnionPlanNode copy() {
        return new UnionPlanNodeImpl(this);
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof UnionPlanNodeImpl;
    }

    /**
     * The setter overrides cast the parent's result to this class so that chained calls keep
     * returning the union builder type.
     */
    static final class UnionPlanNodeBuilderImpl extends AbstractNaryPlanNode.AbstractNaryPlanNodeBuilderImpl<UnionPlanNode> implements UnionPlanNodeBuilder {

        @Override
        public UnionPlanNodeBuilderImpl cost(final double theCost) {
            return (UnionPlanNodeBuilderImpl) super.cost(theCost);
        }

        @Override
        public UnionPlanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
            return (UnionPlanNodeBuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        public UnionPlanNodeBuilderImpl children(final Iterable<? extends PlanNode> theChildren) {
            return (UnionPlanNodeBuilderImpl) super.children(theChildren);
        }

        @Override
        public UnionPlanNodeBuilderImpl children(final PlanNode... theChildren) {
            return (UnionPlanNodeBuilderImpl) super.children(theChildren);
        }

        @Override
        protected void validate() {
            // An empty list fails with IllegalArgumentException; createNode needs at least one
            // child because it calls next() without checking.
            Preconditions.checkArgument(!mChildNodes.isEmpty(), "Empty union is prohibited");
            // The assert runs only when assertions are enabled, so a single-child union is
            // reported there but otherwise passes through.
            assert mChildNodes.size() >= 2 : "Union with a single operand detected";

            super.validate();
        }

        @Override
        protected UnionPlanNode createNode() {
            final Iterator<PlanNode> aChildRter = mChildNodes.iterator();

            final PlanNode aFirstChild = aChildRter.next();

            // start from the first child and keep only what every other child shares
            Set<Integer> aSortKeys = Sets.newHashSet(aFirstChild.getSortType().getSortKeys());
            Set<Integer> aSubjVars = Sets.newHashSet(aFirstChild.getSubjectVars());
            Set<Integer> aPredVars = Sets.newHashSet(aFirstChild.getPredicateVars());
            Set<Integer> aObjVars = Sets.newHashSet(aFirstChild.getObjectVars());
            Set<Integer> aContextVars = Sets.newHashSet(aFirstChild.getContextVars());
            Set<Integer> aAssuredVars = Sets.newHashSet(aFirstChild.getAssuredVars());
            // The set of all variables is a union, not an intersection: a variable that any child
            // can bind may appear in the output.
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(aFirstChild.getAllVars());

            // Example: children with subject variables {1,2} and {2,3} leave {2}, while
            // all-variable sets {1,2,5} and {2,3} give {1,2,3,5}.
            while (aChildRter.hasNext()) {
                PlanNode aChildNode = aChildRter.next();
                aSortKeys.retainAll(aChildNode.getSortType().getSortKeys());
                aSubjVars.retainAll(aChildNode.getSubjectVars());
                aPredVars.retainAll(aChildNode.getPredicateVars());
                aObjVars.retainAll(aChildNode.getObjectVars());
                aContextVars.retainAll(aChildNode.getContextVars());
                aAssuredVars.retainAll(aChildNode.getAssuredVars());
                aAllVars.addAll(aChildNode.getAllVars());
            }

            // If the common keys equal those of SortType.UNSORTED, that constant is reused;
            // otherwise a sort type is built over the keys every child shares.
            final SortType aSort = aSortKeys.equals(SortType.UNSORTED.getSortKeys()) ?
                                   SortType.UNSORTED :
                                   SortType.by(ImmutableSet.copyOf(aSortKeys));

            // Cost and cardinality come from the builder as they were set, not from the children.
            return new UnionPlanNodeImpl(mChildNodes,
                                         aSort,
                                         mCost,
                                         mCardinality,
                                         ImmutableSet.copyOf(aSubjVars),
                                         ImmutableSet.copyOf(aPredVars),
                                         ImmutableSet.copyOf(aObjVars),
                                         ImmutableSet.copyOf(aContextVars),
                                         ImmutableSet.copyOf(aAssuredVars),
                                         aAllVars.build());

        }
    }
}
