/*
 * A plan node wraps a ServiceQuery together with a silent flag and a context term, and its nested
 * builder derives the node's variable sets from that query. createNode takes the subject,
 * predicate, object and context vars straight from the query. It empties the assured set when the
 * node is silent, and adds the context's name to both the assured and all-var sets when the
 * context is a variable. setCardinality writes into the node and into the query, and copies and
 * builders made from a node hold the same query and context objects.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A representation of a Service when used within the outer service node of
 * a nested in the plan</p>
 *
 */
final class ServicePlanNodeImpl extends AbstractPlanNode implements ServicePlanNode {

    /**
     * When true, createNode gives the node none of the query's assured vars, so a variable context
     * is the only var that can still be assured.
     */
    private final boolean mIsSilent;

    private final ServiceQuery mQuery;

    /**
     * Only a context that Expressions.isVariable accepts adds its name to the node's assured and
     * all-var sets.
     */
    private final QueryTerm mContext;

    private ServicePlanNodeImpl(final double theCost,
                                final Cardinality theCardinality,
                                final ImmutableSet<Integer> theSubjVars,
                                final ImmutableSet<Integer> thePredVars,
                                final ImmutableSet<Integer> theObjVars,
                                final ImmutableSet<Integer> theContextVars,
                                final ImmutableSet<Integer> theAssuredVars,
                                final ImmutableSet<Integer> theAllVars,
                                final boolean theIsSilent,
                                final QueryTerm theContext,
                                final ServiceQuery theQuery) {
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars,
              theContextVars, theAssuredVars, theAllVars);

        mIsSilent = theIsSilent;
        mQuery = theQuery;
        mContext = theContext;
    }

    /**
     * Shares mQuery and mContext with the source node, so a later setCardinality on either node
     * changes the one query both of them hold.
     */
    private ServicePlanNodeImpl(final ServicePlanNodeImpl theNode) {
        super(theNode);
        mIsSilent = theNode.mIsSilent;
        mQuery = theNode.mQuery;
        mContext = theNode.mContext;
    }

    /**
     * {@inheritDoc}
     */
    public QueryTerm getContext() {
        return mContext;
    }

    /**
     * {@inheritDoc}
     */
    public Set<Integer> getBoundVars() {
        // Reports every var, including optional ones, so a silent node still lists all of its
        // query's variables as bound.
        return getAllVars();
    }

    /**
     * {@inheritDoc}
     */
    public ServiceQuery getQuery() {
        return mQuery;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSilent() {
        return mIsSilent;
    }

    /**
     * {@inheritDoc}
     */
    public ServicePlanNode copy() {
        return new ServicePlanNodeImpl(this);
    }

    @Override
    public PlanNode setCardinality(Cardinality theCardinality) {
        // Unlike copy and toBuilder, this mutates the node in place and returns the same instance.
        mCardinality = theCardinality;

        // Keeps the query's cardinality in step with the node's; because copies and builders made
        // from this node hold the same query object, they see the new value too.
        mQuery.setCardinality(theCardinality);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * @see PlanNode#toBuilder()
     */
    @Override
    public ServicePlanNodeBuilder toBuilder() {
        return new ServicePlanNodeBuilderImpl(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServicePlanNodeImpl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ServicePlanNodeImpl) {
            ServicePlanNodeImpl aNode = (ServicePlanNodeImpl)theObj;

            // Objects.equal treats two null queries or two null contexts as equal, and
            // super.equals then compares the state that AbstractPlanNode holds.
            return mIsSilent == aNode.isSilent() &&
                   Objects.equal(mQuery, aNode.mQuery) &&
                   Objects.equal(mContext, aNode.mContext) &&
                   super.equals(aNode);
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // super.hashCode is mixed in so the hash depends on the same state that equals compares.
        return Objects.hashCode(mIsSilent, mContext, getQuery(), super.hashCode());
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    /**
     * The implementation of the builder to build {@link ServicePlanNodeImpl} instances
     *
     */
    public static final class ServicePlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ServicePlanNode>
            implements ServicePlanNodeBuilder {

        /**
         * Defaults to not silent, so a builder that never calls silent() yields a node whose
         * assured vars come from the query.
         */
        private boolean mIsSilent = false;

        private ServiceQuery mQuery;

        private QueryTerm mContext;

        public ServicePlanNodeBuilderImpl() {
        }

        /**
         * Copies the scalar settings and references but not the var sets, which createNode
         * recomputes from the query and context.
         */
        public ServicePlanNodeBuilderImpl(final ServicePlanNode theNode) {
            mCost = theNode.getCost();
            mCardinality = theNode.getCardinality();
            mQuery = theNode.getQuery();
            mIsSilent = theNode.isSilent();

            mContext = theNode.getContext();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServicePlanNodeBuilder context(final QueryTerm context) {
            mContext = context;
            return this;
        }

        @Override
        protected void validate() {
            super.validate();

            // Throws IllegalStateException when query() was never called or was given null.
            Preconditions.checkState(mQuery != null, "You must specify a query for the service");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ServicePlanNode createNode() {
            // Repeats the null check with checkArgument, so a call that bypasses validate fails
            // with IllegalArgumentException instead.
            Preconditions.checkArgument(mQuery != null, "Service query cannot be null");

            // Example: the query assures {1,2} and has all vars {1,2,3}. When silent, the assured
            // set starts empty; otherwise it starts as {1,2}.
            ImmutableSet<Integer> assuredVars = mIsSilent ? ImmutableSet.<Integer>of() : mQuery.getAssuredVars();
            ImmutableSet<Integer> allVars = mQuery.getAllVars();

            // Example: with a variable context named 4, the assured set becomes {1,2,4} (or {4}
            // when silent) and all vars become {1,2,3,4}; the set builder keeps a name that is
            // already present only once.
            if (Expressions.isVariable(mContext)) {
                assuredVars = ImmutableSet.<Integer>builder().addAll(assuredVars).add(mContext.getName()).build();
                allVars = ImmutableSet.<Integer>builder().addAll(allVars).add(mContext.getName()).build();
            }

            // Cost and cardinality come from the builder, while the four position sets are taken
            // unchanged from the query.
            return new ServicePlanNodeImpl(getCost(), getCardinality(),
                                           mQuery.getSubjectVars(),
                                           mQuery.getPredicateVars(),
                                           mQuery.getObjectVars(),
                                           mQuery.getContextVars(),
                                           assuredVars,
                                           allVars,
                                           mIsSilent,
                                           mContext,
                                           mQuery);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServicePlanNodeBuilder cost(double theCost) {
            super.cost(theCost);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServicePlanNodeBuilder cardinality(Cardinality theCardinality) {
            super.cardinality(theCardinality);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServicePlanNodeBuilder query(ServiceQuery theQuery) {
            mQuery = theQuery;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSilent() {
            return mIsSilent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServicePlanNodeBuilder silent(boolean theSilent) {
            mIsSilent = theSilent;
            return this;
        }
    }
}
