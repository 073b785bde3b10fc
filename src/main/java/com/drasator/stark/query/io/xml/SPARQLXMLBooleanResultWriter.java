/*
 * Writes an ASK result as a SPARQL XML document, building on the lazy state machine of
 * AbstractSPARQLXMLWriter. handle() first makes sure the document is started and the head element
 * written and closed. No variables are declared, so no results wrapper is opened, and the boolean
 * element sits directly after head. end() from the base class then closes sparql.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;
import com.drasator.stark.query.io.BooleanQueryResultWriter;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A {@link QueryResultWriter} implementation for writing results of ASK queries as SPARQL XML
 * results.
 *
 */
public final class SPARQLXMLBooleanResultWriter extends AbstractSPARQLXMLWriter<Boolean> implements BooleanQueryResultWriter, SPARQLXMLConstants {

	/**
	 * Creates a new SPARQLXMLBooleanResultWriter that will write to the supplied output stream.
	 *
	 * @param theOutputStream
	 *            The output stream to write the XML document to.
	 */
	public SPARQLXMLBooleanResultWriter(final OutputStream theOutputStream, final Options theOptions) {
		super(theOutputStream, theOptions);
	}

	@Override
	public void handle(@Nonnull final Boolean theResult) throws ResultWritingFailed {

		// Each missing step is filled in, so handle() can be the first call; endHeader() sees
		// tupleVariablesFound false and opens no results element.
		if (!documentOpen) {
			start();
		}
		if (!headerOpen) {
			startHeader();
		}
		if (!headerComplete) {
			endHeader();
		}

		try {
			// The Boolean is unboxed to choose the literal text "true" or "false".
			if (theResult) {
				mWriter.textElement("boolean", "true");
			}
			else {
				mWriter.textElement("boolean", "false");
			}
		}
		catch (IOException ioe) {
			throw new ResultWritingFailed(ioe);
		}
	}

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.XML_BOOLEAN;
	}

	/**
	 * Creates a SPARQLXMLBooleanResultWriter for the XML_BOOLEAN format.
	 */
	public static final class SPARQLXMLSelectResultWriterFactory implements QueryResultWriterFactory {

		@Nonnull
		@Override
		public QueryResultFormat format() {
			return QueryResultFormats.XML_BOOLEAN;
		}

		@Nonnull
		@Override
		public QueryResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
			return new SPARQLXMLBooleanResultWriter(theOutputStream, theOptions);
		}
	}

}
