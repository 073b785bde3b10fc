package com.clarkparsia.pellet.api.query;

/**
 * An ASK query: whether the body has a solution.
 */
public interface AskQuery extends Query<Boolean> {
}
