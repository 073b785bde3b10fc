/*
 * Implements the validation plan node and its builder. The builder gathers options into its own
 * Options instance and takes the four variables through vars. validate requires each variable to
 * be at least zero and the COUNT_LIMIT option to be positive or -1. createNode wraps the options
 * as unmodifiable and passes the four variables as the node's variable set. The node always
 * reports infinite cost and unknown cardinality, and toBuilder starts a builder from a copy of the
 * node's options and its variables.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Objects;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class ValidatePlanNodeImpl extends AbstractPlanNode implements ValidatePlanNode {

    private final Options options;

    private final int mSubjectVar;

    private final int mPredicateVar;

    private final int mObjectVar;

    private final int mContextVar;

    private ValidatePlanNodeImpl(final Options theOptions, final int theSubjectVar, final int thePredicateVar, final int theObjectVar, final int theContextVar, final ImmutableSet<Integer> theVars) {
        // Each positional set holds its single variable, except that a context variable of 0
        // yields an empty context set; the assured and all-variable sets are both the full set
        // given.
        super(Double.POSITIVE_INFINITY,
              Cardinality.UNKNOWN,
              ImmutableSet.of(theSubjectVar),
              ImmutableSet.of(thePredicateVar),
              ImmutableSet.of(theObjectVar),
              theContextVar == 0 ? ImmutableSet.of() : ImmutableSet.of(theContextVar),
              theVars,
              theVars);

        options = theOptions;
        mSubjectVar = theSubjectVar;
        mPredicateVar = thePredicateVar;
        mObjectVar = theObjectVar;
        mContextVar = theContextVar;
    }

    /**
     * Used by copy(); the options reference is shared with the given node.
     */
    private ValidatePlanNodeImpl(final ValidatePlanNodeImpl theNode) {
        super(theNode);
        options = theNode.options;
        mSubjectVar = theNode.mSubjectVar;
        mPredicateVar = theNode.mPredicateVar;
        mObjectVar = theNode.mObjectVar;
        mContextVar = theNode.mContextVar;
    }

    @Override
    public int getSubjectVar() {
        return mSubjectVar;
    }

    @Override
    public int getPredicateVar() {
        return mPredicateVar;
    }

    @Override
    public int getObjectVar() {
        return mObjectVar;
    }

    @Override
    public int getContextVar() {
        return mContextVar;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ValidatePlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Validate;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValidatePlanNodeBuilder toBuilder() {
        return new ValidatePlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new ValidatePlanNodeImpl(this);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // getClass rules out subclasses; after the parent comparison only options are compared,
        // and hashCode mixes the same options hash with the parent hash.
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) {
            return false;
        }
        final ValidatePlanNodeImpl that = (ValidatePlanNodeImpl) obj;
        return Objects.equals(options, that.options);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), options.hashCode());
    }

    @Override
    public String toString() {
        // Only the options are shown, not the variables.
        return MoreObjects.toStringHelper("Validate")
                          .add("options", options)
                          .toString();
    }

    static final class ValidatePlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ValidatePlanNode> implements ValidatePlanNodeBuilder {

        private final Options options;

        private int mSubjectVar;

        private int mPredicateVar;

        private int mObjectVar;

        private int mContextVar;

        /**
         * The variables stay at the int default 0, which passes validate and gives the node an
         * empty context set.
         */
        ValidatePlanNodeBuilderImpl() {
            options = Options.create();
        }

        private ValidatePlanNodeBuilderImpl(final ValidatePlanNodeImpl theValidatePlanNode) {
            // Starts from copy() of the node's options, so option and options calls write to that
            // copy rather than to the node's wrapped instance.
            options = theValidatePlanNode.options.copy();
            mSubjectVar = theValidatePlanNode.mSubjectVar;
            mPredicateVar = theValidatePlanNode.mPredicateVar;
            mObjectVar = theValidatePlanNode.mObjectVar;
            mContextVar = theValidatePlanNode.mContextVar;
        }

        @Override
        public <T> ValidatePlanNodeBuilder option(final Option<T> option, final T value) {
            this.options.set(option, value);
            return this;
        }

        @Override
        public ValidatePlanNodeBuilder options(final Options options) {
            // setAll merges the given options into the builder's own final instance rather than
            // replacing it.
            this.options.setAll(options);
            return this;
        }

        @Override
        public ValidatePlanNodeBuilder vars(final int theSubj, final int thePred, final int theObj, final int theContext) {
            mSubjectVar = theSubj;
            mPredicateVar = thePred;
            mObjectVar = theObj;
            mContextVar = theContext;
            return this;
        }

        @Override
        public ValidatePlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (ValidatePlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ValidatePlanNodeBuilder cost(final double theCost) {
            return (ValidatePlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected void validate() {
            super.validate();
            // Every variable must be zero or more; a new builder's zeros pass this check.
            Preconditions.checkState(mSubjectVar >= 0 && mPredicateVar >= 0 && mObjectVar >= 0 && mContextVar >= 0, "Must specify variables for the projection of the describe");

            final int aLimit = options.get(ValidationOptions.COUNT_LIMIT);

            // Example: limits 10 and -1 pass, while 0 or -5 fail with IllegalStateException.
            Preconditions.checkState((aLimit > 0 || aLimit == -1), "Limit needs to be greater than 0 or equal to -1: %s", aLimit);
        }

        @Override
        protected ValidatePlanNode createNode() {
            // ImmutableSet.of drops duplicates, so equal variables, such as subject and object
            // both 3, appear once in the node's variable set.
            final ImmutableSet<Integer> aVars = ImmutableSet.of(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);

            // Options.unmodifiable wraps the builder's options before they reach the node.
            return new ValidatePlanNodeImpl(Options.unmodifiable(options),
                                            mSubjectVar,
                                            mPredicateVar,
                                            mObjectVar,
                                            mContextVar,
                                            aVars);
        }
    }
}
