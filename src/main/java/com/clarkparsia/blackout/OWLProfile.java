/*
 * The profile choices that BlackoutUtilities.getFilter maps to a filter.
 */
package com.clarkparsia.blackout;

/**
 * The reasoning levels whose axioms Blackout can use: the RDFS fragment, the OWL 2 profiles EL, QL and RL, all of
 * them together, and none.
 */
public enum OWLProfile {
	NONE,
	RDFS,
	EL,
	QL,
	RL,
	ALL
}
