/*
 * Gives the two parent clauses of a resolution step, so a derivation can be traced back.
 */
package com.clarkparsia.blackout;

/**
 * A clause derived by resolution from a main premise (whose body atom was resolved) and a side premise (whose head
 * was resolved).
 */
public interface InferredClause extends Clause {

	Clause mainPremise();

	Clause sidePremise();
}
