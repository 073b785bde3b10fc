/*
 * Adds result slicing and formatted output to a query; offset and limit read back as -1 until set,
 * and execute with a format returns the written results as a stream.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;

import java.io.InputStream;

/**
 * A query that reads the database, whose results can be sliced and written in a result format.
 *
 * @param <T> the type of the results
 */
public interface ReadQuery<T> extends Query<T> {

	/**
	 * The number of results skipped, -1 if none is set
	 */
	long offset();

	/**
	 * The maximum number of results, -1 if none is set
	 */
	long limit();

	/**
	 * Skip this many results.
	 */
	ReadQuery<T> offset(long theOffset);

	ReadQuery<T> limit(long theLimit);

	@Override
	ReadQuery<T> dataset(Dataset theDataset);

	/**
	 * Run the query and return its results written in the given format
	 */
	InputStream execute(FileFormat theFormat) throws DrasatorException;
}
