package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Collect the scans in a plan.
 *
 */
public class ScanCollector extends BasePlanNodeVisitor {

	private List<ScanNode> mScans = Lists.newArrayList();

	/**
	 * Reset the state of the collector
	 */
	public void reset() {
		// A new list is made rather than clearing the old one, so a list returned earlier by
		// getScans keeps its contents.
		mScans = Lists.newArrayList();
	}

	/**
	 * Returns the scans collected so far.
	 *
	 * @return the scans
	 */
	public List<ScanNode> getScans() {
		// This is the live list, so later visits keep adding to it.
		return mScans;
	}

	/**
	 * Collect the {@link ScanNode}
	 *
	 * @param theNode the scan node
	 */
	@Override
	public void visit(final ScanNode theNode) {
		mScans.add(theNode);
	}

	/**
	 * Collect the scans in the {@code theNode} plan.
	 *
	 * @param theNode the plan
	 *
	 * @return the scans
	 */
	public static List<ScanNode> collect(PlanNode theNode) {
		// A fresh collector is used on each call, so results never carry over between plans.
		ScanCollector aCollector = new ScanCollector();
		theNode.accept(aCollector);
		return aCollector.getScans();
	}
}
