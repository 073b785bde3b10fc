/*
 * Hands out one shared factory that builds DefaultKnowledgeBase objects, either from the given
 * options or from a fresh Options.create() default.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;

/**
 * Creates {@link DefaultKnowledgeBase}s.
 */
public final class DefaultKnowledgeBaseFactory {

	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final DefaultKnowledgeBaseFactory INSTANCE = new DefaultKnowledgeBaseFactory();

	private DefaultKnowledgeBaseFactory() {
	}

	public static DefaultKnowledgeBaseFactory getInstance() {
		return INSTANCE;
	}

	public KnowledgeBase create() {
		return create(Options.create());
	}

	public KnowledgeBase create(final Options theOptions) {
		return new DefaultKnowledgeBase(theOptions);
	}
}
