package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import java.util.Objects;

/**
 * <p>Represents the query execution plan for a particular query</p>
 * 
 */
public final class Plan implements Copyable<Plan> {

    /**
     * A value of -1 marks that there is no limit and no offset.
     */
    public static final long NO_LIMIT = -1;
    public static final long NO_OFFSET = -1;

    private final PlanNode mNode;
    private final PlanVarInfo mVarInfo;
    private final QueryDataset mQueryDataset;

    private Plan(final PlanNode theNode, final QueryDataset theQueryDataset, final PlanVarInfo theInfo) {
        mNode = theNode;
        mQueryDataset = theQueryDataset;
        mVarInfo = theInfo;
    }

    /**
     * Shallow copy: the root node, variable info and dataset are shared with the source plan.
     */
    private Plan(final Plan thePlan) {
        this.mNode = thePlan.getNode();
        this.mVarInfo = thePlan.mVarInfo;
        this.mQueryDataset = thePlan.mQueryDataset;
    }

    @Override
    public String toString() {
    	return new ExplainRenderer().render(this);
    }

    public PlanVarInfo getVarInfo() {
        return mVarInfo;
    }

    public PlanNode getNode() {
        return mNode;
    }

    public QueryDataset getQueryDataset() {
        return mQueryDataset;
    }

    @Override
    public Plan copy() {
        return new Plan(this);
    }

    @Override
    public int hashCode() {
        // Variable info takes no part in hashing or equality, so plans that differ only in that
        // info are equal.
        return Objects.hash(mNode, mQueryDataset);
    }

    @Override
    public boolean equals(final Object theObject) {
    	if (theObject == null) {
    		return false;
    	}
    	else if (theObject == this) {
    		return true;
    	}
        else if (theObject instanceof Plan) {
            final Plan aPlan = (Plan) theObject;
            // Both the root node and the dataset are dereferenced here, so equals needs them to be
            // non-null.
            return this.mNode.equals(aPlan.mNode)
                        && this.mQueryDataset.equals(aPlan.getQueryDataset());
        }
        else {
            return false;
        }
    }

    /**
     * @return a new plan with the given root node and the query dataset and variable info of the given plan.
     */
    public static Plan copy(final Plan thePlan, final PlanNode theRoot) {
        return new Plan(theRoot, thePlan.getQueryDataset(), thePlan.getVarInfo());
    }

    /**
     * <p>Creates a new plan whose variable info is computed from the root.</p>
     * 
     * @param theNode the root of the plan
     * @param theQueryDataset the dataset specification
     * @return the plan
     */
	public static Plan create(PlanNode theNode, QueryDataset theQueryDataset) {
		// The NO_INFO sentinel tells the other overload to compute the variable info from the
		// root.
		return create(theNode, theQueryDataset, PlanUtil.NO_INFO);
	}

	/**
	 * <p>Creates a new plan</p>
	 * 
	 * @param theNode the root of the plan
	 * @param theQueryDataset the dataset specification
	 * @param theInfo the variable information for the plan
	 * @return the plan
	 */
	public static Plan create(PlanNode theNode, QueryDataset theQueryDataset, PlanVarInfo theInfo) {
		// A null root becomes the empty node, so a plan made here never has a null root.
		PlanNode aRoot = (theNode == null) ? PlanNodes.empty() : theNode;
		// The sentinel is matched by identity; any other info object is used as given, even one
		// equal to NO_INFO.
		return new Plan(aRoot, theQueryDataset, (theInfo == PlanUtil.NO_INFO) ? PlanVarInfo.create(aRoot) : theInfo);
	}
}
