/*
 * Unchecked exception that can carry the plan node where a term replacement failed.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PlanNode;

/**
 * A term of a plan cannot be replaced as asked.
 */
public class InvalidTermReplacement extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * The node where the replacement failed, or null.
	 */
	private final transient PlanNode mNode;

	public InvalidTermReplacement(final String theMessage) {
		// No node is attached.
		this(null, theMessage);
	}

	public InvalidTermReplacement(final PlanNode theNode, final String theMessage) {
		super(theMessage);
		mNode = theNode;
	}

	/**
	 * @return the node where the replacement failed, or null
	 */
	public PlanNode getNode() {
		// The field is transient, so after serialization and deserialization this returns null.
		return mNode;
	}
}
