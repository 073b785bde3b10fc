/*
 * Writes select results as a plain text table. After the table, end can print a summary line with
 * the row count and the time elapsed since a start timestamp. The summary is on by default and can
 * be turned off with setShowSummary.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.timer.DurationFormat;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Query result writer which dumps out the results as a text table.
 *
 */
public class TextTableQueryResultWriter extends AbstractDataExporterQueryResultWriter {

	public static final QueryResultFormat FORMAT = QueryResultFormats.TEXT_TABLE;
	private boolean mShowSummary = true;

	private final DurationFormat mTimeFormat = DurationFormat.LONG;

	/**
	 * This defaults to construction time, and setStartTime can move the reference point used for
	 * the elapsed time in the summary.
	 */
	private long mStartTime = System.currentTimeMillis();

	/**
	 * Construct a new TextTableQueryResultWriter with the specified output stream.
	 *
	 * @param theOut     the output stream to write to
	 * @param theOptions the options used when writing values
	 */
	public TextTableQueryResultWriter(OutputStream theOut, @Nonnull Options theOptions) {
		super(theOut, theOptions, FORMAT);
	}

	public boolean isShowSummary() {
		return mShowSummary;
	}

	public void setShowSummary(final boolean mShowSummary) {
		this.mShowSummary = mShowSummary;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long theStartTime) {
		mStartTime = theStartTime;
	}

	@Override
	public void end() {
		// The exporter's output returns the number of rows it wrote, and that count is what the
		// summary reports.
		long mResultCount = mExporter.output();

		if (mShowSummary) {
			long aTime = System.currentTimeMillis() - mStartTime;
			// The leading %n leaves a blank line after the table, and %,d groups digits, so 12345
			// rows print as "12,345".
			mOut.format("%nQuery returned %,d results in %s%n", mResultCount,
			            mTimeFormat.format(aTime));
		}
	}

	@Override
	protected DataExporter createExporter() {
		return new TableExporter(mOut);
	}

	/**
	 * Package-private so that writers in this package, such as the path writer, can format their
	 * own summaries the same way.
	 */
	DurationFormat getTimeFormat() {
		return mTimeFormat;
	}

	public static final class TextTableQueryResultWriterFactory implements QueryResultWriterFactory {

		@Nonnull
		@Override
		public QueryResultFormat format() {
			return FORMAT;
		}

		@Nonnull
		@Override
		public QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions) {
			return new TextTableQueryResultWriter(theOutputStream, theOptions);
		}
	}
}
