/*
 * Base for select-result writers that lay rows out through a TextTabularOutput wrapping a
 * subclass-supplied DataExporter. The calls must come in order: namespaces are collected first,
 * then variables hands that namespace set to a shared TurtleValueWriter and builds one column per
 * variable plus the exporter. Then handle runs once per binding set, and end emits the output.
 * Calling handle or end before variables fails, because the exporter is still null.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.query.RDFValueColumn;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Query result writer which uses instances of {@link TextTabularOutput} to dump out the results.
 */
public abstract class AbstractDataExporterQueryResultWriter implements SelectQueryResultWriter {

	protected final PrintStream mOut;

	protected TextTabularOutput mExporter;

	protected int mColCount;

	protected RDFValueColumn[] mColumns;

	/**
	 * One row buffer, refilled by handle for every binding set.
	 */
	protected Object[] mResult;

	private final NamespacesImpl mNamespaces = new NamespacesImpl();

	private final QueryResultFormat mFormat;
	private final Options mOptions;

	protected AbstractDataExporterQueryResultWriter(OutputStream theOut, Options theOptions, QueryResultFormat theFormat) {
		mFormat = theFormat;
		mOptions = theOptions;
		// A null stream falls back to System.out. A stream that is already a PrintStream is used
		// as is, and any other stream is wrapped.
		mOut = (theOut == null ? System.out
		                       : (theOut instanceof PrintStream ? (PrintStream) theOut
		                                                        : new PrintStream(theOut)));
	}

	@Override
	@Nonnull
	public QueryResultFormat format() {
		return mFormat;
	}

	@Override
	public void links(@Nonnull List<String> theList) {
		// ignore
	}

	@Override
	public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI)
			throws ResultWritingFailed {
		mNamespaces.add(thePrefix, theIRI);
	}

	public void addNamespaces(Iterable<Namespace> theNamespaces) {
		theNamespaces.forEach(mNamespaces::add);
	}

	@Override
	public void start() {
		// nothing to do
	}

	@Override
	public void variables(@Nonnull List<String> theSelectVars) {
		mColCount = theSelectVars.size();
		// The buffer is sized to the variable count, so its indexes match the column indexes.
		mResult = new Value[mColCount];

		TurtleValueWriter aWriter = new TurtleValueWriter(mNamespaces, mOptions);

		mColumns = new RDFValueColumn[mColCount];
		for (int i = 0; i < mColCount; i++) {
			// All columns share one value writer, so every cell is rendered with the same
			// namespaces and options.
			mColumns[i] = new RDFValueColumn(theSelectVars.get(i), aWriter);
		}

		mExporter = new TextTabularOutput(createExporter(), Arrays.asList(mColumns));
	}

	protected abstract DataExporter createExporter();

	@Override
	public void handle(@Nonnull BindingSet theBinding) {
		for (int i = 0; i < mColCount; i++) {
			// Values are looked up by column name, and a variable left unbound in this row becomes
			// a null cell.
			mResult[i] = theBinding.value(mColumns[i].getName()).orElse(null);
		}
		mExporter.addRow(mResult);
	}

	@Override
	public void end() {
		mExporter.output();
	}
}
