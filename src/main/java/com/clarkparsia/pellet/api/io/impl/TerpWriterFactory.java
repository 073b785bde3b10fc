/*
 * Produces writers for the TERP syntax that turn axioms into text triples and print them one per
 * line. Each write call builds a fresh TextRDFOutput from the prefix mapping in the writer's
 * options. It then hands the axioms to an RDFAxiomWriter created from those same options, copies
 * the collected triples to the Writer and flushes it.
 */
package com.clarkparsia.pellet.api.io.impl;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.rdf.TextRDFOutput;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.Writer;

/**
 * Creates writers of the Terp syntax: the axioms as Turtle triples in the OWL 2 mapping to RDF, with IRIs abbreviated
 * by the prefixes of the {@link OntologyWriterOptions#PREFIX_MAPPING} option.
 */
public class TerpWriterFactory implements OntologyWriterFactory {

	@Override
	public OntologySyntax getSyntax() {
		return OntologySyntax.TERP;
	}

	@Override
	public OntologyWriter create() {
		// Delegates to the options overload with Options.empty(), so no option is set by the
		// caller.
		return create(Options.empty());
	}

	@Override
	public OntologyWriter create(final Options theOptions) {
		// Only the Writer overload is declared here; the rest of OntologyWriter, and the options
		// field read below, are inherited from AbstractOntologyWriter.
		return new AbstractOntologyWriter(theOptions, OntologySyntax.TERP) {
			@Override
			public void write(final Iterable<? extends Axiom> theAxioms, final Writer theWriter) throws IOException {
				// All triples are gathered in memory before any is printed, so nothing reaches
				// theWriter if the axiom writer throws.
				final TextRDFOutput aOutput = new TextRDFOutput(options.get(OntologyWriterOptions.PREFIX_MAPPING));
				RDFAxiomWriters.create(options).write(theAxioms, aOutput);
				for (String aTriple : aOutput.getTriples()) {
					theWriter.write(aTriple);
					theWriter.write('\n');
				}
				// The Writer is flushed but never closed here, so closing it stays with the
				// caller.
				theWriter.flush();
			}
		};
	}
}
