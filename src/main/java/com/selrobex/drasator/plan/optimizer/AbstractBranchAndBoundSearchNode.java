package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.Comparator;
import java.util.Objects;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Abstract base class for {@link BranchAndBoundSearchNode} implementations.
 */
public abstract class AbstractBranchAndBoundSearchNode implements BranchAndBoundSearchNode {
    /**
     * The parent
     */
    protected final BranchAndBoundSearchNode mParent;
    /**
     * A cached comparison value
     */
    protected int mCmp = 0;
    /**
     * The cost of evaluating the this node
     */
    protected double mIrreducibleCost;
    /**
     * The node's cost
     */
    protected double mCost;
    /**
     * The JO plan node associated with this point in the search space.
     */
    protected PlanNode mPlanNode;
    /**
     * The depth in the search
     */
    protected final int mDepth;
    /**
     * The hash code of this node
     */
    protected final int mHash;

    public AbstractBranchAndBoundSearchNode(BranchAndBoundSearchNode theParent, PlanNode thePlanNode, int theDepth, int theHash) {
        mParent = theParent;
        mPlanNode = thePlanNode;
        mDepth = theDepth;
        mHash = theHash;
    }

    /**
     * Return all operators below this node in the search space.
     */
    @Override
    public abstract PlanNode[] getOperators();

    /**
     * Returns the tree depth of this node.
     */
    @Override
    public int getDepth() {
        return mDepth;
    }

    /**
     * Return the cost function of the node. The minimal cost for the next level down the search tree. It is the irreducible cost already incurred by
     * this partial plan.
     */
    @Override
    public double getCostLowerBound() {
        return mIrreducibleCost;
    }

    /**
     * Returns the best cost estimate for this node.
     */
    @Override
    public double getCost() {
        return mCost;
    }

    /**
     * Returns the PlanNode associated with this node in the search.
     */
    @Override
    public PlanNode getPlanNode() {
        return mPlanNode;
    }

    /**
     * Updates the cost calculation for this node.
     */
    @Override
    public abstract void updateCosts();

    /**
     * Uses the comparator to compare the two nodes, resolving ties using the hash of the {@link #getPlanNode()}. Returns an integer determining the
     * relative order of the objects being compared.
     *
     * @param other the node to compare with
     * @param comparator the comparator to use
     * @return the relative order {@code this} and {@code other}, within the provided comparator
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compare(BranchAndBoundSearchNode other, Comparator<BranchAndBoundSearchNode> comparator, PlanVarInfo varInfo) {
        // The supplied comparator decides first. Only its ties fall through to the structural
        // hash.
        int aCmp = comparator.compare(this, other);
        if (aCmp != 0) {
            return aCmp;
        }

        // The structural hash of each plan node breaks ties. Plans that differ in operators, terms
        // or variable names usually compare unequal.
        aCmp = Ints.compare(forceCompare(varInfo), other.forceCompare(varInfo));

        // Equal hashes are accepted only for equal plan nodes. When assertions are enabled, a
        // collision between different plans fails this assertion.
        assert aCmp != 0 || getPlanNode().equals(other.getPlanNode()) : "the JO search node comparator must break all ties:\n" + PlanUtil.toString(getPlanNode()) + "\n" + PlanUtil.toString(other.getPlanNode());

        return aCmp;
    }

    /**
     * Forced comparison
     */
    @Override
    public int forceCompare(PlanVarInfo varInfo) {
        // 0 means not computed yet. A plan whose hash really is 0 is recomputed on every call, and
        // each call gives the same value.
        if (mCmp != 0) {
            return mCmp;
        }

        final HashCodeVisitor aVisitor = new HashCodeVisitor(varInfo);
        getPlanNode().accept(aVisitor);
        mCmp = aVisitor.mHash;
        return mCmp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        if (obj instanceof AbstractBranchAndBoundSearchNode) {
            final AbstractBranchAndBoundSearchNode aNode = (AbstractBranchAndBoundSearchNode) obj;

            // Equality depends only on the hash given at construction, so it agrees with hashCode.
            // Parent, depth, plan node and costs are not compared.
            return mHash == aNode.hashCode();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mHash;
    }

    /**
     * Builds an order-sensitive hash of a plan tree. Child hashes fold into the same accumulator,
     * so swapping join operands changes the result.
     */
    @VisibleForTesting
    static final class HashCodeVisitor extends BasePlanNodeVisitor {
        int mHash = 1;
        final PlanVarInfo mVarInfo;

        HashCodeVisitor(PlanVarInfo varInfo) {
            mVarInfo = varInfo;
        }

        private void update(int next) {
            // This is a polynomial rolling hash, and int overflow wraps. Starting from 1,
            // update(2) then update(3) gives 1*31+2=33, then 33*31+3=1026.
            mHash = mHash * 31 + next;
        }

        private int hashOf(int var) {
            final String aVarStr = mVarInfo.getName(var);
            // Variables hash by name, so plans that differ only in variable ids hash alike. A
            // variable with no name falls back to its id.
            return aVarStr != null ? aVarStr.hashCode() : var;
        }

        private int hashOf(QueryTerm term) {
            if (Expressions.isVariable(term)) {
                return hashOf(term.getName());
            } else if (Expressions.isConstant(term)) {
                long index = term.getIndex();
                // A constant with an index other than -3 hashes by its index. An index of -3
                // hashes the term's value instead.
                return index != -3L ? Long.hashCode(index) : term.getValue().value().hashCode();
            }
            else {
                // Terms that are neither variables nor constants add 0.
                return 0;
            }
        }


        @Override
        protected void defaultVisit(final PlanNode node) {
            // Nodes without a dedicated visit add their bound vars, then their type name. This
            // override does not descend into children.
            if (node instanceof BindingPlanNode) {
                for (int v : ((BindingPlanNode) node).getBoundVars()) {
                    update(hashOf(v));
                }
            }

            update(node.getType().name().hashCode());
        }

        @Override
        public void visitJoin(final JoinPlanNode join) {
            update(join.getJoinType().name().hashCode());
            update(hashOf(join.getJoinKey()));

            binaryVisit(join);
        }

        @Override
        public void visit(final SortPlanNode sort) {
            update(PlanNodeType.Sort.name().hashCode());
            // Only the single sort key contributes.
            update(hashOf(sort.getSortType().getSingleSortKey()));

            unaryVisit(sort);
        }

        @Override
        public void visit(final ScanNode scan) {
            // Only subject, predicate and object are mixed in, with no type name.
            update(hashOf(scan.getSubject()));
            update(hashOf(scan.getPredicate()));
            update(hashOf(scan.getObject()));
        }

        @Override
        public void visit(final BindPlanNode bind) {
            update(PlanNodeType.Bind.name().hashCode());
            bind.getBindings().keySet().forEach(var -> update(hashOf(var.intValue())));
            unaryVisit(bind);
        }

        @Override
        public void visit(final ValuesPlanNode values) {
            update(PlanNodeType.Values.name().hashCode());
            values.getVars().forEach(var -> update(hashOf(var.intValue())));
            // Each row's values are hashed in the order of getVars. An unbound (null) cell adds
            // nothing.
            values.getBindings().stream()
                  .flatMap(b -> values.getVars().stream().map(b::get))
                  .filter(Objects::nonNull)
                  .forEach(value -> update(value.hashCode()));
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            // A filter contributes its own hashCode, then its argument is hashed.
            update(theNode.hashCode());
            unaryVisit(theNode);
        }

        @Override
        public void visit(final ServicePlanNode service) {

            ServiceQuery query = service.getQuery();
            update(hashOf(query.serviceTerm()));
            // A plan-node body is hashed in place by this visitor. Any other query falls back to
            // its string form.
            if (query instanceof PlanNodeBodyServiceQuery) {
                ((PlanNodeBodyServiceQuery) query).body().accept(this);
            }
            else {
                update(query.toString().hashCode());
            }
        }
    }
}
