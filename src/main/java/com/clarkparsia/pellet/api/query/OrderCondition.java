/*
 * One ORDER BY key: a variable and its direction, written as ASC(?v) or DESC(?v).
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;

/**
 * Orders solutions by the value of a variable.
 */
public interface OrderCondition {

	Variable getVariable();

	boolean isAscending();
}
