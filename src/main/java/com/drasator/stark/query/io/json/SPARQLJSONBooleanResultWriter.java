/*
 * Writes a SPARQL JSON boolean result, where one call to handle produces the whole document.
 * handle uses the flags and JSON generator it inherits to open the document and header, and then
 * closes the header. It writes the single "boolean" field and calls end(). The nested factory
 * builds a writer around a given stream and options, and reports the same JSON boolean format as
 * the writer.
 */
package com.drasator.stark.query.io.json;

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
 * A {@code QueryResultWriter} that writes SPARQL 1.1 Boolean results in JSON format document.
 */
public final class SPARQLJSONBooleanResultWriter extends AbstractSPARQLJSONWriter<Boolean> implements BooleanQueryResultWriter {
	public SPARQLJSONBooleanResultWriter(@Nonnull final OutputStream theOutput, @Nonnull final Options theOptions) {
		super(theOutput, theOptions);
	}

	@Override
	public void handle(@Nonnull final Boolean theResult) throws ResultWritingFailed {
		// Each stage is opened only if an earlier call has not already opened it, so the header is
		// always closed before the boolean field is written.
		if (!documentOpen) {
			start();
		}

		if (!headerOpen) {
			startHeader();
		}

		if (!headerComplete) {
			endHeader();
		}

		// This check runs after the header is closed, so a writer that has already recorded tuple
		// variables fails here, before any boolean field is written.
		if (tupleVariablesFound) {
			throw new ResultWritingFailed("Cannot call handleBoolean after startQueryResults");
		}

		try {
			if (theResult) {
				jg.writeBooleanField("boolean", true);
			}
			else {
				jg.writeBooleanField("boolean", false);
			}

			// end() runs right after the field is written, so one call to handle finishes the
			// boolean output of this writer.
			end();
		}
		catch (final IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.JSON_BOOLEAN;
	}

	/**
	 * A {@code QueryResultWriterFactory} that creates {@code SPARQLJSONBooleanResultWriter} instances.
	 */
	public static final class SPARQLJSONBooleanResultWriterFactory implements QueryResultWriterFactory {
		@Nonnull
		@Override
		public QueryResultFormat format() {
			return QueryResultFormats.JSON_BOOLEAN;
		}

		@Nonnull
		@Override
		public QueryResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
			return new SPARQLJSONBooleanResultWriter(theOutputStream, theOptions);
		}
	}
}
