package com.drasator.stark.query.io.json;

import com.selrobex.common.base.Options;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@code QueryResultWriter} that writes SPARQL 1.1 Tuple results in JSON format document.
 */
public class SPARQLJSONSelectResultWriter extends AbstractSPARQLJSONWriter<BindingSet> implements SelectQueryResultWriter {
	// with no call to variables, this is an immutable list
	private List<String> mVars = ImmutableList.of();

	public SPARQLJSONSelectResultWriter(final OutputStream theOutputStream, final Options theOptions) {
		super(theOutputStream, theOptions);
	}

	/**
	 * Writes "vars" into the header and marks this writer as producing tuples, which handle
	 * requires.
	 */
	@Override
	public void variables(@Nonnull final List<String> theVars) {
		try {
			// make sure we've started the document and header
			if (!documentOpen) {
				start();
			}

			if (!headerOpen) {
				startHeader();
			}

			tupleVariablesFound = true;
			jg.writeArrayFieldStart("vars");

			for (String nextColumn : theVars) {
				jg.writeString(nextColumn);
			}

			jg.writeEndArray();

			// handle writes columns in this list's order.
			mVars = theVars;
		}
		catch (final IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Override
	public void handle(@Nonnull final BindingSet theBindings) throws ResultWritingFailed {
		try {
			// make sure we've started the document, header and TupleQueryResults array
			if (!documentOpen) {
				start();
			}

			if (!headerOpen) {
				startHeader();
			}

			// The header is closed before the first binding, so variables must already have been
			// written.
			if (!headerComplete) {
				endHeader();
			}

			if (!tupleVariablesFound) {
				throw new IllegalStateException("Must call startQueryResult before handleSolution");
			}

			firstTupleWritten = true;
			jg.writeStartObject();

			// in JSON, we write only the variables that are bound in this binding set
			for (String var : mVars) {
				Value val = theBindings.get(var);

				if (val != null) {
					jg.writeFieldName(var);
					writeValue(val);
				}
			}

			jg.writeEndObject();
		}
		catch (final IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Override
	public void end() {
		// If nothing has been written yet, end produces no output.
		if (!documentOpen) {
			return;
		}

		try {
			// Closes the header if it is still open, then the bindings array and the outer object,
			// in that order, before the base class finishes.
			endHeader();
			jg.writeEndArray();
			jg.writeEndObject();
			super.end();
		}
		catch (final IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.JSON;
	}

	/**
	 * A {@code QueryResultWriterFactory} that creates {@code SPARQLJSONSelectResultWriter} instances.
	 */
	public static final class SPARQLJSONSelectResultWriterFactory implements QueryResultWriterFactory {
		@Nonnull
		@Override
		public QueryResultFormat format() {
			return QueryResultFormats.JSON;
		}

		@Nonnull
		@Override
		public SPARQLJSONSelectResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
			return new SPARQLJSONSelectResultWriter(theOutputStream, theOptions);
		}
	}
}
