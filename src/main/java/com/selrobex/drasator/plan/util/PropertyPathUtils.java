/*
 * Static helper that cannot be instantiated; the constructor throws even when reached by
 * reflection.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;

/**
 * Utilities for property paths.
 */
public final class PropertyPathUtils {

	private PropertyPathUtils() {
		throw new AssertionError();
	}

	/**
	 * @param theNode a property path
	 * @return whether one step of the path is a single scan of a constant predicate ({@code ?s :p ?o}), which the
	 * predicate-based path operators evaluate
	 */
	public static boolean isSimple(final PropertyPathPlanNode theNode) {
		if (!(theNode.getPath() instanceof ScanNode)) {
			return false;
		}

		final ScanNode aScan = (ScanNode) theNode.getPath();
		// ?s :p ?o and :a :p ?o qualify. :a :p :b fails because both ends are constant, and ?s ?p
		// ?o fails because the predicate is a variable.
		return aScan.getPredicate().isConstant()
		       && (!aScan.getSubject().isConstant() || !aScan.getObject().isConstant());
	}
}
