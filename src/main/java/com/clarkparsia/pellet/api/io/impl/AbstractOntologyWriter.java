package com.clarkparsia.pellet.api.io.impl;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import shadow.com.google.common.google.common.base.Charsets;

/**
 * <p>
 * Base class for all ontology writer implementations.  The constructor allows specifying the {@link OntologySyntax}
 * and {@link Options} for the writer.  The output stream versions of the write methods delegates to the corresponding
 * implemented writer methods.
 * </p>
 *
 * @see OntologyWriter
*/
public abstract class AbstractOntologyWriter implements OntologyWriter {

	protected final Options options;

	protected final OntologySyntax syntax;

	/**
	 * Constructs a writer with the given options
	 *
	 * @param theOptions the options for the writer
	 * @param theSyntax the syntax of the writer
	 */
	public AbstractOntologyWriter(Options theOptions, OntologySyntax theSyntax) {
		// Both values are stored as given, with no null check, and are never reassigned.
		options = theOptions;
		syntax = theSyntax;
	}

	public Options getOptions() {
		return options;
	}

	public OntologySyntax getSyntax() {
		return syntax;
	}

	/**
	 * Encodes as UTF-8 whatever the platform default charset is, then hands the wrapping writer to
	 * the Writer overload that each subclass implements.
	 */
	public void write(Iterable<? extends Axiom> theAxioms, OutputStream theOut) throws IOException {
		write(theAxioms, new OutputStreamWriter(theOut, Charsets.UTF_8));
	}
}
