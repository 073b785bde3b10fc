/*
 * Builder for reasoning nodes over one child, which collects the reasoning operator type, the
 * query terms and a scope on top of the unary argument. validate adds a non-null check on the type
 * after the unary checks.
 */
package com.selrobex.drasator.plan;

import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class AbstractReasoningNodeBuilder extends AbstractUnaryPlanNodeBuilder<ReasoningPlanNode> implements ReasoningNodeBuilder {

    protected ReasoningOperatorType mType;

    protected List<QueryTerm> mTerms;

    protected QueryDataset.Scope mScope;

    @Override
    public ReasoningNodeBuilder terms(final List<QueryTerm> theTerms) {
        mTerms = theTerms;
        return this;
    }

    @Override
    public ReasoningNodeBuilder type(final ReasoningOperatorType theType) {
        mType = theType;
        return this;
    }

    @Override
    public ReasoningNodeBuilder arg(PlanNode theNode) {
    	// Overridden only to narrow the return type to ReasoningNodeBuilder for chaining.
    	super.arg(theNode);
    	return this;
    }

    @Override
    protected void validate() {
        super.validate();
        Preconditions.checkState(mType != null, "Reasoning node must have a type specified.");
    }
}
