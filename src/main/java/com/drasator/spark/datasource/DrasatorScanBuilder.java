/*
 * One object serves as both scan builder and scan: build() returns itself, readSchema() reports
 * the schema it was given unchanged, and toBatch() hands that schema and the options to a new
 * DrasatorBatch, which does the reading.
 */
package com.drasator.spark.datasource;

import java.util.Map;

import org.apache.spark.sql.connector.read.Batch;
import org.apache.spark.sql.connector.read.Scan;
import org.apache.spark.sql.connector.read.ScanBuilder;
import org.apache.spark.sql.types.StructType;

/**
 * Builds the scan of a read from the server: the result of the query in the options, with the
 * table's schema, read as one batch.
 */
public class DrasatorScanBuilder implements ScanBuilder, Scan {
	private final StructType schema;
	private final Map<String, String> options;

	public DrasatorScanBuilder(final StructType theSchema, final Map<String, String> theOptions) {
		schema = theSchema;
		options = theOptions;
	}

	@Override
	public Scan build() {
		return this;
	}

	@Override
	public StructType readSchema() {
		return schema;
	}

	@Override
	public Batch toBatch() {
		return new DrasatorBatch(schema, options);
	}
}
