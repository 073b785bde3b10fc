/*
 * Singleton entry point for building tableau knowledge bases. Each create call returns a new
 * DefaultTableauKB, built with fresh default options unless the caller passes its own.
 */
package com.clarkparsia.pellet.tableau;

import com.selrobex.common.base.Options;

/**
 * Creates tableau knowledge bases.
 */
public final class TableauKnowledgeBaseFactory {

	private static final TableauKnowledgeBaseFactory INSTANCE = new TableauKnowledgeBaseFactory();

	private TableauKnowledgeBaseFactory() {
	}

	public static TableauKnowledgeBaseFactory getInstance() {
		return INSTANCE;
	}

	public TableauKB create() {
		return create(Options.create());
	}

	public TableauKB create(final Options theOptions) {
		return new DefaultTableauKB(theOptions);
	}
}
