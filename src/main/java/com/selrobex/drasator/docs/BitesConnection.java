/*
 * Declares the document operations a connection offers. putDocument stores a document from a
 * stream, with given or default extractors, or from a file, and returns its IRI. After that the
 * document can be read back by name, deleted, or counted, and reindex re-runs extraction over
 * every document at once. clear removes every document. The four-argument putDocument is a default
 * method that forwards to the five-argument one, so an implementation supplies the extraction path
 * only once. The stream from getDocument is owned by the caller.
 */
package com.selrobex.drasator.docs;

import java.io.InputStream;
import java.nio.file.Path;

import com.drasator.stark.IRI;
import com.selrobex.drasator.api.Connection;

/**
 * A connection to the document store of a database: documents are stored, and the RDF and text that extractors
 * take from them are added to the database.
 */
public interface BitesConnection extends Connection {

	/**
	 * Store a document.
	 *
	 * @param theDocName            the name of the document
	 * @param theDocContents        the contents of the document
	 * @param theRDFExtractorNames  the extractors of RDF to run on it, or null for the default ones
	 * @param theTextExtractorNames the extractors of text to run on it, or null for the default ones
	 * @param theKeepAssertions     whether to keep what was extracted from an earlier version of the document
	 * @return the IRI of the document
	 */
	IRI putDocument(String theDocName, InputStream theDocContents, Iterable<String> theRDFExtractorNames,
	                Iterable<String> theTextExtractorNames, boolean theKeepAssertions);

	/**
	 * Store a document, not keeping what was extracted from an earlier version.
	 */
	default IRI putDocument(final String theDocName, final InputStream theDocContents, final Iterable<String> theRDFExtractorNames,
	                        final Iterable<String> theTextExtractorNames) {
		// Forwarding keeps a single implementation of the store-and-extract path. Passing false
		// means storing a document under an existing name replaces the earlier extraction results
		// instead of adding to them.
		return putDocument(theDocName, theDocContents, theRDFExtractorNames, theTextExtractorNames, false);
	}

	/**
	 * Store a document with the default extractors.
	 */
	IRI putDocument(String theDocName, InputStream theDocContents);

	/**
	 * Store a file as a document named after the file.
	 */
	IRI putDocument(Path theFile);

	/**
	 * @param theDocName the name of the document
	 * @return the contents of the document, to be closed by the caller
	 */
	InputStream getDocument(String theDocName);

	void deleteDocument(String theDocName);

	/**
	 * @return the number of documents stored
	 */
	long documentCount();

	/**
	 * Run the extractors on every document again.
	 */
	void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions);

	/**
	 * Remove every document.
	 */
	void clear();
}
