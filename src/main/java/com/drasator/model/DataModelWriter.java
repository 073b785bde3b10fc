package com.drasator.model;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

/**
 * Writes a data model in a format. Writers are found with the {@link java.util.ServiceLoader} (see
 * {@link DataModelWriters}).
 */
public interface DataModelWriter {

	/**
	 * The format this writer writes
	 */
	DataModelFormat getFormat();

	/**
	 * Writes the model to the stream.
	 *
	 * @param out		the stream
	 * @param model		the model
	 * @param options	the {@link DataModelWriterOptions writer options}
	 */
	void write(OutputStream out, DataModel model, Options options);
}
