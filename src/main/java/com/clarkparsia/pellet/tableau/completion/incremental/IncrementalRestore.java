/*
 * Gives one static entry point for restoring a knowledge base's ABox after removals. It only
 * delegates to the ABox reset, and the class cannot be instantiated.
 */
package com.clarkparsia.pellet.tableau.completion.incremental;

import com.clarkparsia.pellet.tableau.DefaultTableauKB;

/**
 * Restores an ABox after assertions were removed, so that only what depended on them is checked again.
 */
public final class IncrementalRestore {

	private IncrementalRestore() {
	}

	/**
	 * The ABox keeps no derived facts of its own (its reasoning is recomputed from the axioms), so restoring means
	 * forgetting the results that the removed assertions may have supported.
	 */
	public static void restoreDependencies(final DefaultTableauKB theKB) {
		theKB.getABox().reset(false);
	}
}
