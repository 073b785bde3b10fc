/*
 * Writes a collection of axioms as a document in the syntax that getSyntax reports. The target is
 * either a character Writer or a byte stream, and the Options the writer holds adjust the output.
 */
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes axioms as documents in one syntax.
 */
public interface OntologyWriter {

	Options getOptions();

	OntologySyntax getSyntax();

	void write(Iterable<? extends Axiom> theAxioms, Writer theWriter) throws IOException;

	void write(Iterable<? extends Axiom> theAxioms, OutputStream theOut) throws IOException;
}
