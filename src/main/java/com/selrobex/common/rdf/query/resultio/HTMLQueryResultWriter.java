/*
 * Writes select results as a pretty-printed HTML table to the writer's print stream, using the
 * shared tabular base for columns and rows. An HTML result format is registered, and a factory
 * reports that format and creates new writers for it.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;
import com.selrobex.common.base.Options;
import com.drasator.stark.Values;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Query result writer which dumps out html.
 *
 */
public final class HTMLQueryResultWriter extends AbstractDataExporterQueryResultWriter {

	/**
	 * Registration runs when the class loads, tying the name HTML to an IRI, the MIME type
	 * text/html and the extension html. Both the writer and the factory report this same format.
	 */
	public static final QueryResultFormat FORMAT = QueryResultFormats.register("HTML",
	                                                                           Values.iri("urn:drasator:query:io:html"),
	                                                                           ImmutableList.of("text/html"),
	                                                                           ImmutableList.of("html"));

	/**
	 * Construct a new HTML query result writer with the specified output stream
	 *
	 * @param theOut     the output stream to write to
	 * @param theOptions the options used when writing values
	 */
	public HTMLQueryResultWriter(OutputStream theOut, Options theOptions) {
		super(theOut, theOptions, FORMAT);
	}

	@Override
	protected DataExporter createExporter() {
		HtmlExportOptions aOptions = new HtmlExportOptions();
		aOptions.setPrettyPrint(true);
		// This is called from variables, after the base constructor has set mOut, so the exporter
		// writes to the resolved stream, which is System.out when none was given.
		return new HtmlExporter(aOptions, mOut);
	}

	public static final class HTMLQueryResultWriterFactory implements QueryResultWriterFactory {

		@Override
		@Nonnull
		public QueryResultFormat format() {
			return FORMAT;
		}

		@Override
		@Nonnull
		public QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions) {
			// Every call builds a separate writer, so no row state is shared between outputs.
			return new HTMLQueryResultWriter(theOutputStream, theOptions);
		}
	}
}
