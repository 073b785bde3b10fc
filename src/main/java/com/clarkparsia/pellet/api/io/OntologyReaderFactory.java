/*
 * Makes readers of one syntax, with default or given options.
 */
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Options;

/**
 * Creates the readers of one syntax.
 */
public interface OntologyReaderFactory {

	OntologySyntax getSyntax();

	OntologyReader create();

	OntologyReader create(Options theOptions);
}
