/*
 * Static factory that binds a new DefaultQueryEngine to the given knowledge base; the class cannot
 * be instantiated.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.impl.DefaultQueryEngine;

/**
 * Creates query engines over knowledge bases.
 */
public final class QueryEngineFactory {

	private QueryEngineFactory() {
	}

	public static QueryEngine createQueryEngine(final KnowledgeBase theKB) {
		return new DefaultQueryEngine(theKB);
	}
}
