/*
 * Callback receiving each clause that clausification produces, one call per clause.
 */
package com.clarkparsia.blackout;

/**
 * Receives the clauses produced by clausification.
 */
public interface ClauseHandler {

	void handleClause(Clause theClause);
}
