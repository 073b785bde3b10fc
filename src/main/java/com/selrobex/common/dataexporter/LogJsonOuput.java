/*
 * Writes each row as one JSON object per line, keyed by column name by position, to a PrintStream.
 * The first prefetch-limit rows are buffered as copies. When the row whose index equals the limit
 * arrives, the buffer is printed and that row and all later ones print directly. output() prints
 * the buffer only when that point was never reached, so buffered rows are printed once.
 */
package com.selrobex.common.dataexporter;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Outputs JSON lines similar to jsonl content of each new line
 * without pretty printing
 */
public class LogJsonOuput implements LogOutputter {

	private PrintStream mOut;
	private final List<Object[]> mPrefetchedRows;
	private int mPrefetchLimit = 1000;
	private long mResultCount;
	private final List<String> mColumns;
	
	public LogJsonOuput(PrintStream theOut, List<String> theColNames) {
		mOut = theOut;
		mColumns = theColNames;
		mPrefetchedRows = Lists.newArrayList();
	}

	@Override
	public long output() {
		if (mResultCount <= mPrefetchLimit) {
			exportPretechedResults();
		}
		return mResultCount;
	}
	
	private void prefetchResult(Object... theRow) {
		// The array is copied so a caller reusing its argument array cannot change a buffered row;
		// the elements themselves are shared.
		mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));
	}

	private void printRow(Object... theRow) {
		JSONObject top = new JSONObject();
		for (int i = 0; i < theRow.length; i++) {
			try {
				// Column i names value i; the length check in addRow keeps the indexes aligned.
				top.put(mColumns.get(i), theRow[i]);
			}
			catch (JSONException aEx) {
				throw new RuntimeException(aEx);
			}
		}
		mOut.println(top.toString());
	}
	
	private void exportPretechedResults() {
		for (Object[] aRow: mPrefetchedRows) {
			printRow(aRow);
		}
	}
	
	@Override
	public void addRow(Object... theRow) {
		if (theRow.length != mColumns.size()) {
			throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
		}
		
		if (mResultCount < mPrefetchLimit) {
			prefetchResult(theRow);
		}
		else {
			// With a limit of 1000, rows 0 to 999 are buffered; on row 1000 the buffer is printed
			// first, then row 1000, keeping the original order.
			if (mResultCount == mPrefetchLimit) {
				exportPretechedResults();
			}
			
			printRow(theRow);
		}		
		mResultCount++;
	}

	@Override
	public void setPrefetchLimit(int thePrefetchLimit) {
		mPrefetchLimit = thePrefetchLimit;
	}

}
