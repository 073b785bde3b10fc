/*
 * Keeps the bytes of documents in a DocumentStore and mirrors what extractors take from them into
 * each document's named graph through a Connection. Extractor lists are resolved from names or
 * database options before any transaction begins. Every graph change runs in one transaction via
 * inTx, which rolls back on an IOException or RuntimeException. put stores the bytes inside that
 * transaction, while delete removes them before it starts.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.selrobex.common.io.IoSupplier;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.metadata.MetaProperty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * The documents of a database and what the extractors take from them: the statements of the RDF extractors about a
 * document, and the text of the text extractors as the {@link #TEXT} of the document (where the database's full-text
 * index finds it), are kept in the named graph of the document's IRI ({@link Docs}).
 */
public final class Bites {

	/**
	 * The property of a document's text.
	 */
	public static final IRI TEXT = Values.iri("tag:drasator:api:docs:text");

	/**
	 * Turns a document's bytes into statements about its IRI.
	 */
	interface RDFExtractor {
		Collection<Statement> extract(IRI theDoc, byte[] theContents) throws IOException;
	}

	/**
	 * Turns a document's bytes into one string of text.
	 */
	interface TextExtractor {
		String extract(byte[] theContents) throws IOException;
	}

	/**
	 * Each map has one entry, so the only name accepted is TikaExtractor.NAME.
	 */
	private static final Map<String, RDFExtractor> RDF_EXTRACTORS = ImmutableMap.of(TikaExtractor.NAME, TikaExtractor::metadata);

	private static final Map<String, TextExtractor> TEXT_EXTRACTORS = ImmutableMap.of(TikaExtractor.NAME, TikaExtractor::text);

	private final String mDb;

	private final Function<MetaProperty<String>, String> mOptions;

	private final DocumentStore mStore;

	/**
	 * @param theDbDir   the directory of the database
	 * @param theOptions the database's options
	 */
	public Bites(final String theDb, final Path theDbDir, final Function<MetaProperty<String>, String> theOptions) {
		mDb = theDb;
		mOptions = theOptions;
		// The store is opened once here and used by every method.
		mStore = DocumentStore.open(theDb, theDbDir, theOptions);
	}

	/**
	 * Store a document and add what the extractors take from it, in place of what was taken from its earlier version
	 * unless the assertions are kept. The document is stored after the extractors have read it, before their
	 * transaction commits: a document they cannot read is not stored (an earlier version is kept), and a failure to
	 * store it rolls back what they took.
	 *
	 * @param theRDFExtractors  the names of the RDF extractors (comma-separated), or null for the database's default
	 * @param theTextExtractors the names of the text extractors, or null for the default
	 */
	public IRI put(final Connection theConn, final String theName, final byte[] theContents, @Nullable final String theRDFExtractors,
	               @Nullable final String theTextExtractors, final boolean theKeepAssertions) throws IOException {
		// Resolved before the transaction, so an unknown name throws before anything begins.
		final List<RDFExtractor> aRDF = extractors(RDF_EXTRACTORS, theRDFExtractors, BitesOptions.DOCS_DEFAULT_RDF_EXTRACTORS, "RDF");
		final List<TextExtractor> aText = extractors(TEXT_EXTRACTORS, theTextExtractors, BitesOptions.DOCS_DEFAULT_TEXT_EXTRACTORS, "text");
		return inTx(theConn, () -> {
			final IRI aDoc = extract(theConn, theName, theContents, aRDF, aText, theKeepAssertions);
			// Runs only after extraction has succeeded, and inTx rolls back a failure here along
			// with the extracted statements.
			mStore.put(theName, theContents);
			return aDoc;
		});
	}

	/**
	 * Run the extractors again over every document.
	 */
	public void reindex(final Connection theConn, @Nullable final String theRDFExtractors, @Nullable final String theTextExtractors,
	                    final boolean theKeepAssertions) throws IOException {
		final List<RDFExtractor> aRDF = extractors(RDF_EXTRACTORS, theRDFExtractors, BitesOptions.DOCS_DEFAULT_RDF_EXTRACTORS, "RDF");
		final List<TextExtractor> aText = extractors(TEXT_EXTRACTORS, theTextExtractors, BitesOptions.DOCS_DEFAULT_TEXT_EXTRACTORS, "text");
		// All documents share one transaction, so a single failing extraction rolls back the whole
		// reindex.
		inTx(theConn, () -> {
			for (String aName : mStore.names()) {
				try (InputStream aIn = mStore.get(aName)) {
					// Each stream is closed before the next document is read.
					extract(theConn, aName, aIn.readAllBytes(), aRDF, aText, theKeepAssertions);
				}
			}
			return null;
		});
	}

	/**
	 * @return the contents of the document, to be closed by the caller
	 */
	public InputStream get(final String theName) throws IOException {
		return mStore.get(theName);
	}

	/**
	 * Remove the document and what was extracted from it.
	 */
	public void delete(final Connection theConn, final String theName) throws IOException {
		// The contents are deleted before the transaction starts, and the graph is removed in a
		// transaction of its own.
		mStore.delete(theName);
		inTx(theConn, () -> theConn.remove().context(iri(theName)));
	}

	/**
	 * Remove every document and what was extracted from them.
	 */
	public void clear(final Connection theConn) throws IOException {
		inTx(theConn, () -> {
			for (String aName : mStore.names()) {
				mStore.delete(aName);
				theConn.remove().context(iri(aName));
			}
			return null;
		});
	}

	public long size() throws IOException {
		// Counts the names the store lists.
		return mStore.names().size();
	}

	private IRI iri(final String theName) {
		// The IRI of a document is derived from the database name and the document name.
		return Values.iri(Docs.docIriString(mDb, theName));
	}

	private IRI extract(final Connection theConn, final String theName, final byte[] theContents, final List<RDFExtractor> theRDF,
	                    final List<TextExtractor> theText, final boolean theKeepAssertions) throws IOException {
		final IRI aDoc = iri(theName);
		if (!theKeepAssertions) {
			// Unless assertions are kept, the whole graph of the document is cleared first, so the
			// new extraction replaces the old one.
			theConn.remove().context(aDoc);
		}
		for (RDFExtractor aExtractor : theRDF) {
			theConn.add().graph(aExtractor.extract(aDoc, theContents), aDoc);
		}
		for (TextExtractor aExtractor : theText) {
			// Every text extractor adds its own TEXT literal, so two extractors give the document
			// two text statements.
			theConn.add().statement(aDoc, TEXT, Values.literal(aExtractor.extract(theContents)), aDoc);
		}
		return aDoc;
	}

	/**
	 * The extractors of the names given (comma-separated), or of the database's default; a name that is not an
	 * extractor is refused.
	 */
	private <E> List<E> extractors(final Map<String, E> theExtractors, @Nullable final String theNames, final MetaProperty<String> theDefault,
	                               final String theKind) {
		final List<E> aExtractors = new ArrayList<>();
		// Null names fall back to the option's value. Names are split on commas and trimmed, so
		// "a, ,b" looks up a and b and skips the blank one.
		for (String aName : (theNames == null ? mOptions.apply(theDefault) : theNames).split(",")) {
			if (!aName.trim().isEmpty()) {
				final E aExtractor = theExtractors.get(aName.trim());
				if (aExtractor == null) {
					throw new IllegalArgumentException("Unknown " + theKind + " extractor: " + aName.trim());
				}
				aExtractors.add(aExtractor);
			}
		}
		return aExtractors;
	}

	private static <T> T inTx(final Connection theConn, final IoSupplier<T> theAction) throws IOException {
		theConn.begin();
		try {
			final T aResult = theAction.get();
			// A failing commit is caught too and leads to a rollback.
			theConn.commit();
			return aResult;
		}
		catch (IOException | RuntimeException e) {
			// The exception is rethrown unchanged after the rollback.
			theConn.rollback();
			throw e;
		}
	}
}
