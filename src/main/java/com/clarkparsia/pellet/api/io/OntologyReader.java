/*
 * Parses documents in one syntax and adds their axioms to an AxiomStore, under its options. The
 * document is given as a path, a byte stream or a character stream.
 */
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the axioms of documents in one syntax into a store.
 */
public interface OntologyReader {

	Options getOptions();

	OntologySyntax getSyntax();

	/**
	 * Reads the document at the path (a file name or URL).
	 */
	void read(AxiomStore theStore, String thePath) throws IOException;

	void read(AxiomStore theStore, InputStream theIn) throws IOException;

	void read(AxiomStore theStore, Reader theReader) throws IOException;
}
