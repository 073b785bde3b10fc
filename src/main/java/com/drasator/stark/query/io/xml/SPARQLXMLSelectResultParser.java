/*
 * Parses a SPARQL XML select result document and reports it to a SelectQueryResultHandler. The
 * steps are the same as for the boolean parser: a reader configured from the options,
 * SimpleSAXParser, SAXErrorHandler, and SPARQLResultsSAXParser as the listener that drives the
 * handler.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.XMLReaders;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.InvalidQueryResults;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.SelectQueryResultParser;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * A {@link SelectQueryResultParser} that will parse SPARQL XML Results from a InputStream.
 */
public final class SPARQLXMLSelectResultParser implements SelectQueryResultParser {

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.XML;
	}

	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final SelectQueryResultHandler theHandler, @Nonnull final Options theOptions) throws IOException {
		try {
			final XMLReader reader = XMLReaders.createXMLReader(theOptions.is(ParserOptions.SECURE_PROCESSING));
			final SimpleSAXParser parser = new SimpleSAXParser(reader);

			reader.setErrorHandler(new SAXErrorHandler(theOptions, parser));
			parser.setPreserveWhitespace(true);
			parser.setListener(new SPARQLResultsSAXParser(theHandler));

			parser.parse(theStream);
		}
		catch (final SAXParseException e) {
			// Keeps the line and column of the SAX parse failure.
			throw new InvalidQueryResults(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
		}
		catch (SAXException e) {
			// An InvalidQueryResults raised inside the listener is rethrown unchanged; any other
			// SAXException loses its position and gets -1, -1.
			Throwables.propagateIfInstanceOf(e.getCause(), InvalidQueryResults.class);
			throw new InvalidQueryResults(e.getMessage(), -1, -1);
		}
	}
}
