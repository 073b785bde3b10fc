/*
 * Turns a document's bytes into statements and plain text with Apache Tika. Both metadata and text
 * go through parse, which runs a fresh auto-detecting parser over the whole byte array on every
 * call, so a caller wanting both parses the document twice. metadata uses only what Tika fills
 * into the Metadata object, and text uses only the body text. Every kind of parse failure reaches
 * callers as an IOException.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.DublinCore;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Photoshop;
import org.apache.tika.metadata.XMP;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * The <code>tika</code> extractors: the metadata Apache Tika reads from a document as statements about the document
 * (PDF properties under {@link Adobe.PDF}, Dublin Core, XMP and Photoshop properties under their namespaces, the media
 * type as <code>dc:format</code>), and the document's text.
 */
final class TikaExtractor {

	static final String NAME = "tika";

	/**
	 * The namespaces of Tika's metadata prefixes.
	 */
	private static final Map<String, String> NAMESPACES = ImmutableMap.of("pdf", Adobe.PDF.NS,
	                                                                      Photoshop.PREFIX_PHOTOSHOP, Adobe.Photoshop.NS,
	                                                                      DublinCore.PREFIX_DC, DublinCore.NAMESPACE_URI_DC,
	                                                                      DublinCore.PREFIX_DC_TERMS, DublinCore.NAMESPACE_URI_DC_TERMS,
	                                                                      XMP.PREFIX, XMP.NAMESPACE_URI);

	private static final IRI FORMAT = Values.iri(DublinCore.NAMESPACE_URI_DC + "format");

	private TikaExtractor() {
	}

	static Set<Statement> metadata(final IRI theDoc, final byte[] theContents) throws IOException {
		final Metadata aMetadata = new Metadata();
		parse(theContents, aMetadata);

		final Set<Statement> aStatements = new LinkedHashSet<>();
		for (String aName : aMetadata.names()) {
			final int aColon = aName.indexOf(':');
			// The prefix is taken before the first colon: "dc:title" becomes the Dublin Core
			// namespace plus "title", and "pdf:PDFVersion" becomes the PDF namespace plus
			// "PDFVersion". Content-Type maps to FORMAT. A name with an unknown prefix, no colon
			// or a leading colon gives null and is dropped.
			final IRI aProperty = aName.equals(Metadata.CONTENT_TYPE)
			                      ? FORMAT
			                      : aColon > 0 && NAMESPACES.containsKey(aName.substring(0, aColon))
			                        ? Values.iri(NAMESPACES.get(aName.substring(0, aColon)) + aName.substring(aColon + 1))
			                        : null;
			if (aProperty != null) {
				for (String aValue : aMetadata.getValues(aName)) {
					// Each value of a multi-valued name becomes its own literal statement, with
					// the document as subject and as last argument. The LinkedHashSet drops exact
					// duplicates and keeps Tika's order.
					aStatements.add(Values.statement(theDoc, aProperty, Values.literal(aValue), theDoc));
				}
			}
		}
		return aStatements;
	}

	static String text(final byte[] theContents) throws IOException {
		return parse(theContents, new Metadata()).toString().trim();
	}

	private static BodyContentHandler parse(final byte[] theContents, final Metadata theMetadata) throws IOException {
		// A limit of -1 turns off BodyContentHandler's write limit, so long documents are read
		// whole instead of stopping with an exception at the default limit.
		final BodyContentHandler aText = new BodyContentHandler(-1);
		try (InputStream aIn = new ByteArrayInputStream(theContents)) {
			new AutoDetectParser().parse(aIn, aText, theMetadata, new ParseContext());
		}
		catch (SAXException | TikaException e) {
			// Wrapping SAX and Tika errors lets both callers of parse declare only IOException,
			// and the cause is kept.
			throw new IOException("The document could not be read: " + e.getMessage(), e);
		}
		return aText;
	}
}
