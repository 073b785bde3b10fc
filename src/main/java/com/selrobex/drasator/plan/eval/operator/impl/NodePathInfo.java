/*
 * A mutable pair of a node id and its PathInfo. Both fields have setters, so one instance can be
 * reused for other entries, and toString prints them as "node: info".
 */
package com.selrobex.drasator.plan.eval.operator.impl;

/**
 * A node with its {@link PathInfo}, as stored in a memory-managed path info map.
 */
public final class NodePathInfo {

	private long mNode;

	private PathInfo mPathInfo;

	public NodePathInfo(final long theNode, final PathInfo thePathInfo) {
		mNode = theNode;
		mPathInfo = thePathInfo;
	}

	public long getNode() {
		return mNode;
	}

	public void setNode(final long theNode) {
		mNode = theNode;
	}

	public PathInfo getPathInfo() {
		return mPathInfo;
	}

	public void setPathInfo(final PathInfo thePathInfo) {
		mPathInfo = thePathInfo;
	}

	@Override
	public String toString() {
		return mNode + ": " + mPathInfo;
	}
}
