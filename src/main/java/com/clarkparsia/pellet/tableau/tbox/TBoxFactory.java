/*
 * Static factory with a private constructor; every call builds a new, unprepared TBoxBase bound to
 * the given knowledge base.
 */
package com.clarkparsia.pellet.tableau.tbox;

import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.tbox.impl.TBoxBase;

/**
 * Creates the TBox of a tableau knowledge base.
 */
public final class TBoxFactory {

	private TBoxFactory() {
	}

	public static TBox createTBox(final TableauKB theKB) {
		return new TBoxBase(theKB);
	}
}
