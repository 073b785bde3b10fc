/*
 * Strategy interface for picking which atoms of a clause are resolved.
 */
package com.clarkparsia.blackout;

/**
 * Chooses the atoms of a clause that resolution may act on.
 */
interface SelectionFunction {

	SelectionInfo selectAtoms(Clause theClause);
}
