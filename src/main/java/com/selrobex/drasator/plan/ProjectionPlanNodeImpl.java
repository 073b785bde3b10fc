/*
 * Plan node applying a Projection to the output of one argument node. At construction it works out
 * which argument variables survive in the subject, predicate, object and context positions and
 * which are assured. It does this by mapping them through each projection expression and, when
 * there are several expressions, keeping only those every expression yields. The nested builder
 * collects projection, argument, cost and sort type. Its createNode derives a sort type from the
 * argument when none is kept and scales a known argument cardinality by the projection's arity.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.SortTypeUtils;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

final class ProjectionPlanNodeImpl extends AbstractUnaryPlanNode implements ProjectionPlanNode {

    private final Projection mProjection;
    private final SortType mSortType;

    private ProjectionPlanNodeImpl(Projection theProj,
                                   PlanNode theArg,
                                   SortType theSortType,
                                   double theCost,
                                   Cardinality theCardinality) {
        // Each position set is the argument's variables mapped to projection targets, while the
        // node's full variable set is the projection's projected variables.
        super(theArg,
              theCost,
              theCardinality,
              getOutputVarsFromInput(theProj, theArg.getSubjectVars()),
              getOutputVarsFromInput(theProj, theArg.getPredicateVars()),
              getOutputVarsFromInput(theProj, theArg.getObjectVars()),
              getOutputVarsFromInput(theProj, theArg.getContextVars()),
              getAssuredVariables(theProj, theArg.getAssuredVars()),
              theProj.getProjectedVariables());
        mProjection = theProj;
        mSortType = theSortType;
    }

    /**
     * Intersects the per-expression results; e.g. with argument vars {1, 2}, expression A mapping
     * 1->5 and 2->6 gives {5, 6}, B mapping 1->5 gives {5}, so the result is {5}. No expressions
     * gives an empty set.
     */
    private static ImmutableSet<Integer> getOutputVarsFromInput(Projection theProjection, ImmutableSet<Integer> theArgVars) {
        // A variable is only included if it is present across all projections.
        final Iterator<ProjectionExpression> aIterator = theProjection.iterator();
        if(!aIterator.hasNext()) {
            return ImmutableSet.of();
        }
        // The first expression seeds a mutable set that later expressions can only narrow.
        Set<Integer> aVars = Sets.newHashSet(getOutputVarsFromInput(aIterator.next(), theArgVars));
        while(aIterator.hasNext()) {
            aVars.retainAll(getOutputVarsFromInput(aIterator.next(), theArgVars));
        }
        return ImmutableSet.copyOf(aVars);
    }
    /**
     * Only elements with a Variable source found in theArgVars contribute their target; constant
     * sources never count toward a position set.
     */
    private static ImmutableSet<Integer> getOutputVarsFromInput(ProjectionExpression theExpression, ImmutableSet<Integer> theArgVars) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (final ProjectionElement theElement : theExpression) {
            if (theElement.getProjectionSource() instanceof Variable) {
                final Variable aSource = (Variable) theElement.getProjectionSource();
                if (theArgVars.contains(aSource.getName())) {
                    aBuilder.add(theElement.getProjectionTarget());
                }
            }
        }
        return aBuilder.build();
    }

    private static ImmutableSet<Integer> getAssuredVariables(Projection theProjection, ImmutableSet<Integer> theArgAssuredVars) {
        if(!theProjection.isMultiplexed()) {
            // size() counts distinct projected variables, so zero means no targets and nothing to
            // assure.
            if(theProjection.size() > 0) {
                // Single expression: its assured variables are the answer, no intersection needed.
                return getAssuredVariables(theProjection.iterator().next(), theArgAssuredVars);
            }
            else {
                return ImmutableSet.of();
            }
        }
        else {
            // Null marks that no expression has been seen yet, so the first result seeds the set
            // instead of being intersected with an empty one.
            Set<Integer> aAssured = null;
            for(ProjectionExpression aProjExpr : theProjection) {
                if (aAssured == null) {
                    final Set<Integer> aProjExprVars = getAssuredVariables(aProjExpr, theArgAssuredVars);
                    aAssured = Sets.newHashSetWithExpectedSize(aProjExprVars.size());
                    aAssured.addAll(aProjExprVars);
                } else {
                    aAssured.retainAll(getAssuredVariables(aProjExpr, theArgAssuredVars));
                    // An empty intersection can't grow again, so the remaining expressions are
                    // skipped.
                    if (aAssured.isEmpty()) {
                        break;
                    }
                }
            }
            // Null only when the projection has no expressions to iterate.
            return aAssured == null ? ImmutableSet.of() : ImmutableSet.copyOf(aAssured);
        }
    }

    /**
     * A target is assured when its Variable source is assured in the argument; any element whose
     * source is not a Variable counts as assured.
     */
    private static ImmutableSet<Integer> getAssuredVariables(ProjectionExpression theExpression, ImmutableSet<Integer> theArgAssuredVars) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        theExpression.forEach(theElement -> {
            if(theElement.getProjectionSource() instanceof Variable) {
                final Variable aSource = (Variable) theElement.getProjectionSource();
                if(theArgAssuredVars.contains(aSource.getName())) {
                        aBuilder.add(theElement.getProjectionTarget());
                }
            }
            else {
                // constant - so var must be assured
                aBuilder.add(theElement.getProjectionTarget());
            }
        });
        return aBuilder.build();
    }

    /**
     * The copy shares the same Projection object; the node itself is rebuilt from the base state.
     */
    private ProjectionPlanNodeImpl(ProjectionPlanNodeImpl theNode) {
        super(theNode);
        mProjection = theNode.mProjection;
        mSortType = theNode.getSortType();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Sets.difference returns a view, so it reflects the current variable sets of this node
        // and its argument rather than a snapshot.
        return Sets.difference(getAllVars(), getArg().getAllVars());
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Projection;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public String toString() {
        // Sort keys are printed only when the sort type reports simple sorting.
        return mProjection.name() +
            "(" + mProjection + (getSortType().isSimpleSorted() ? ", sort keys=" + getSortType().getSortKeys() : "") + ", card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ProjectionPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ProjectionPlanNode) {
            final ProjectionPlanNode aNode = (ProjectionPlanNode) theObj;
            // Projection equality is checked before the base-class comparison.
            return mProjection.equals(aNode.getProjection()) &&
                   super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines base and projection hashes, matching the two parts equals compares.
        return super.hashCode() + mProjection.hashCode();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public ProjectionPlanNodeBuilder toBuilder() {
        // arg is set before sortType because arg clears any stored sort type when there is no
        // previous argument; reversing the order would drop mSortType and force createNode to
        // recompute it.
        return new ProjectionPlanNodeBuilderImpl()
            .cost(mCost)
            .cardinality(mCardinality)
            .arg(getArg())
            .sortType(mSortType)
            .projection(mProjection);
    }

    @Override
    public ProjectionPlanNode copy() {
        return new ProjectionPlanNodeImpl(this);
    }

    static final class ProjectionPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ProjectionPlanNode> implements ProjectionPlanNodeBuilder {

        private Projection mProjection;
        private SortType mSortType;

        @Override
        protected void validate() {
            super.validate();
            Preconditions.checkState(mProjection != null, "You must specify a projection");
        }

        @Override
        public ProjectionPlanNodeBuilder sortType(SortType theSortType) {
            mSortType = theSortType;
            return this;
        }

        @Override
        public ProjectionPlanNodeBuilder arg(PlanNode theNode) {
            // A first argument, or one with a different sort type, discards any chosen sort type
            // so createNode derives it again; call sortType after arg for it to stick.
            if (mArg == null || !theNode.getSortType().equals(mArg.getSortType())) {
                mSortType = null;
            }
            return (ProjectionPlanNodeBuilder) super.arg(theNode);
        }

        @Override
        public ProjectionPlanNodeBuilder cardinality(Cardinality theCardinality) {
            return (ProjectionPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ProjectionPlanNodeBuilder cost(double theCost) {
            return (ProjectionPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ProjectionPlanNode createNode() {
            if (mSortType == null) {
                // With no kept sort type, it is derived from the argument's sort type and the
                // projection.
                mSortType = SortTypeUtils.forProjection(mArg.getSortType(), mProjection);
            }
            final Cardinality argCard = mArg.getCardinality();
            // Arity other than 1 with a known argument cardinality multiplies the value and keeps
            // its accuracy, e.g. 100 rows and 3 expressions give 300. Otherwise the argument's
            // cardinality is used, replacing any cardinality given to the builder.
            mCardinality = mProjection.arity() != 1 && argCard.isKnown()
                ? Cardinality.of(argCard.value() * mProjection.arity(), argCard.accuracy())
                : mArg.getCardinality();
            // Cost passes through from the builder unchanged.
            return new ProjectionPlanNodeImpl(mProjection, mArg, mSortType, mCost, mCardinality);
        }

        @Override
        public ProjectionPlanNodeBuilder projection(Projection theProjection) {
            mProjection = theProjection;
            return this;
        }

        @Override
        public Projection getProjection() {
            return mProjection;
        }
    }
}
