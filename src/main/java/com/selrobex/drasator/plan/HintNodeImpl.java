/*
 * Wraps a child plan with a map of named hints and passes everything else through from the child.
 * Cost, cardinality and every variable set are read from the child when the node is built. The
 * sort type is delegated to the argument. The builder only carries the argument and the hints, so
 * building again takes these values from the child afresh.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.query.hints.Hint;

import java.util.Map;

import shadow.com.google.common.google.common.base.Objects;

public class HintNodeImpl extends AbstractUnaryPlanNode implements HintNode {
    private final Map<String, Hint<?>> mHints;

    protected HintNodeImpl(HintNodeImpl theNode) {
        super(theNode);
        // The copy holds the same hints map instance as the source node.
        mHints = theNode.mHints;
    }

    HintNodeImpl(PlanNode theChild, Map<String, Hint<?>> theHints) {
        super(theChild, theChild.getCost(), theChild.getCardinality(), theChild.getSubjectVars(),
            theChild.getPredicateVars(), theChild.getObjectVars(), theChild.getContextVars(),
            theChild.getAssuredVars(), theChild.getAllVars());

        mHints = theHints;
    }

    @Override
    public Map<String, Hint<?>> hints() {
        return mHints;
    }

    @Override
    public HintNodeBuilder toBuilder() {
        return new HintNodeBuilderImpl().arg(getArg()).hints(mHints);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Hint;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof HintNodeImpl;
    }

    @Override
    public SortType getSortType() {
        return getArg().getSortType();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        } else if (theObj == null) {
            return false;
        } else if (theObj instanceof HintNode) {
            HintNode aNode = (HintNode) theObj;
            // Nodes are equal when their hints match and the base comparison in super.equals
            // holds. Any HintNode implementation is accepted here.
            return mHints.equals(aNode.hints())
                   && super.equals(theObj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the hints, matching the two parts that equals checks.
        return Objects.hashCode(mHints, super.hashCode());
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public HintNode copy() {
        return new HintNodeImpl(this);
    }

    public static final class HintNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<HintNode>
            implements HintNode.HintNodeBuilder {
        private Map<String, Hint<?>> mHints;

        @Override
        public HintNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

        @Override
        public HintNodeBuilder hints(Map<String, Hint<?>> theHints) {
            mHints = theHints;
            return this;
        }

        @Override
        protected HintNode createNode() {
            // Cost, cardinality and variable sets are not carried in the builder. The constructor
            // derives them all from mArg.
            return new HintNodeImpl(mArg, mHints);
        }
    }
}
