/*
 * Makes OntologyWriter instances for the one syntax it reports, with empty or caller-given
 * options.
 */
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Options;

/**
 * Creates the writers of one syntax.
 */
public interface OntologyWriterFactory {

	OntologySyntax getSyntax();

	OntologyWriter create();

	OntologyWriter create(Options theOptions);
}
