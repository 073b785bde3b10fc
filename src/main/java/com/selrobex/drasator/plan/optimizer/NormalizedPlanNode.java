/*
 * Pairs a plan node with its canonical form and the map from normalized variable ids back to the
 * node's own ids. Equality and hashing cover all three fields, so nodes with the same signature
 * but different originals stay distinct in a set.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Map;

import shadow.com.google.common.google.common.base.Objects;

public final class NormalizedPlanNode {

	private final PlanNode mNode; // original plan node
	private final Map<Integer, Integer> mNormalizedToOriginalMapping; // mappings from normalized names to original variable names
	private final PlanNode mCanonicalNode; // canonical representation

	NormalizedPlanNode(final PlanNode theNode,
                       final PlanNode theCanonicalNode,
                       final Map<Integer, Integer> theNormalizedToOriginalMapping) {
		mNode = theNode;
		mCanonicalNode = theCanonicalNode;
		mNormalizedToOriginalMapping = theNormalizedToOriginalMapping;
	}

	public PlanNode getPlanNode() {
		return mNode;
	}

    public PlanNode getCanonicalPlanNode() {
       return mCanonicalNode;
    }

    public Map<Integer, Integer> getNormalizedToOriginalMapping() {
        return mNormalizedToOriginalMapping;
    }

    @Override
    public int hashCode() {
	    // Combines all three fields, so any two objects that compare equal also hash alike.
	    return Objects.hashCode(mNode, mCanonicalNode, mNormalizedToOriginalMapping);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
			return true;
		}
        else if (obj == null) {
			return false;
		}
        else if (getClass() != obj.getClass()) {
			return false;
		}

        final NormalizedPlanNode other = (NormalizedPlanNode) obj;
        // The hash comparison only rejects unequal objects early; it adds no condition, since
        // equal fields always give equal hashes.
        return hashCode() == other.hashCode() &&
               Objects.equal(mNode, other.getPlanNode()) &&
               Objects.equal(mCanonicalNode, other.getCanonicalPlanNode()) &&
               Objects.equal(mNormalizedToOriginalMapping, other.getNormalizedToOriginalMapping());
    }

    @Override
    public String toString() {
		// Leaves out the canonical node.
		return mNode.toString() + " - " + mNormalizedToOriginalMapping.toString();
	}
}
