/*
 * Parses a SPARQL XML boolean result document and reports the value to a handler. An XMLReader is
 * built with secure processing taken from the options and wrapped in SimpleSAXParser.
 * SAXErrorHandler receives the reader's errors, and SPARQLBooleanResultsSAXParser turns SAX events
 * into handler calls. SAX failures are rethrown as InvalidQueryResults.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.XMLReaders;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.query.BooleanQueryResultHandler;
import com.drasator.stark.query.io.BooleanQueryResultParser;
import com.drasator.stark.query.io.InvalidQueryResults;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * A {@link BooleanQueryResultParser} that will parse SPARQL XML results from a InputStream into a
 * Boolean value.
 */
public final class SPARQLXMLBooleanResultParser implements BooleanQueryResultParser {

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.XML_BOOLEAN;
	}

	/**
	 * Parse the XML representation in the given {@code InputStream} and report it to the given
	 * {@link BooleanQueryResultHandler}.
	 */
	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final BooleanQueryResultHandler theHandler, @Nonnull final Options theOptions) throws IOException {

		try {
			final XMLReader reader = XMLReaders.createXMLReader(theOptions.is(ParserOptions.SECURE_PROCESSING));
			final SimpleSAXParser parser = new SimpleSAXParser(reader);

			// Error reporting is decided by the options passed to SAXErrorHandler, together with
			// the parser it is given.
			reader.setErrorHandler(new SAXErrorHandler(theOptions, parser));
			parser.setPreserveWhitespace(true);
			parser.setListener(new SPARQLBooleanResultsSAXParser(theHandler));
			parser.parse(theStream);
		}
		catch (final SAXParseException e) {
			// A parse exception carries its position, so the line and column are kept in the
			// reported error.
			throw new InvalidQueryResults(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
		}
		catch (final SAXException e) {
			// If the listener failed with InvalidQueryResults, that exception is rethrown as is;
			// otherwise the message is kept, with -1 for the unknown line and column.
			Throwables.propagateIfInstanceOf(e.getCause(), InvalidQueryResults.class);
			throw new InvalidQueryResults(e.getMessage(), -1, -1);
		}
	}
}
