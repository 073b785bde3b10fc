/*
 * A unary node passes its argument's cost, cardinality and all variable sets through unchanged
 * while carrying the LogicalServiceQuery that was translated. Its constructor writes the
 * argument's cardinality into that query. Because of this, building a node through the
 * constructor, copy or the builder's createNode overwrites the shared query's cardinality each
 * time.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;

public class ServiceTranslationResultPlanNodeImpl extends AbstractUnaryPlanNode implements ServiceTranslationResultPlanNode{

    private final LogicalServiceQuery mSource;

    protected ServiceTranslationResultPlanNodeImpl(final PlanNode theArg, final LogicalServiceQuery theSource) {
        super(theArg,
              theArg.getCost(),
              theArg.getCardinality(),
              theArg.getSubjectVars(),
              theArg.getPredicateVars(),
              theArg.getObjectVars(),
              theArg.getContextVars(),
              theArg.getAssuredVars(),
              theArg.getAllVars());
        mSource = theSource;
        // Runs after mSource is assigned and makes the source query's cardinality match the
        // argument's, replacing any value it had before.
        mSource.setCardinality(theArg.getCardinality());
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServiceTranslationResultPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.ServiceTranslationResult;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public UnaryPlanNodeBuilder<? extends UnaryPlanNode> toBuilder() {
        // Only arg and source are carried over, because the constructor re-derives cost,
        // cardinality and var sets from the argument.
        return new TranslationResultNodeBuilderImpl().arg(getArg()).source(mSource);
    }

    @Override
    public LogicalServiceQuery getSource() {
        return mSource;
    }

    @Override
    public PlanNode copy() {
        // The new node holds the same argument and source objects, and its constructor sets the
        // source's cardinality again.
        return new ServiceTranslationResultPlanNodeImpl(getArg(), mSource);
    }

    public static final class TranslationResultNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ServiceTranslationResultPlanNode> implements TranslationResultNodeBuilder {

        private LogicalServiceQuery mSource;

        @Override
        public TranslationResultNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

        @Override
        public TranslationResultNodeBuilder source(LogicalServiceQuery theSource) {
            mSource = theSource;
            return this;
        }

        @Override
        protected ServiceTranslationResultPlanNode createNode() {
            return new ServiceTranslationResultPlanNodeImpl(mArg, mSource);
        }
    }
}
