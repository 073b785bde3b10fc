/*
 * Describes a Drasator-backed table to Spark, with the schema and options fixed when the table is
 * built. Reads go to a DrasatorScanBuilder that gets the stored schema and the scan call's own
 * options. Writes start in a DrasatorWriteBuilder, which takes the write's logical info instead of
 * the table's stored state. The table name is the database option, and the capability set is built
 * on first request. Three shared schema constants describe triples as strings, as longs, and as
 * strings plus two nullable identifier columns.
 */
package com.drasator.spark.datasource;

import com.drasator.spark.datasource.write.DrasatorWriteBuilder;
import com.drasator.spark.utils.Options;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.connector.catalog.SupportsRead;
import org.apache.spark.sql.connector.catalog.SupportsWrite;
import org.apache.spark.sql.connector.catalog.TableCapability;
import org.apache.spark.sql.connector.read.ScanBuilder;
import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.WriteBuilder;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * A table backed by a Drasator database, supporting batch reads and batch/streaming writes
 */
public class DrasatorTable implements SupportsRead, SupportsWrite {

	/**
	 * Triple columns s, p and o as strings, none of them nullable.
	 */
	public static final StructType TRIPLE_SCHEMA = new StructType(new StructField[] {
		new StructField("s", DataTypes.StringType, false, new MetadataBuilder().build()),
		new StructField("p", DataTypes.StringType, false, new MetadataBuilder().build()),
		new StructField("o", DataTypes.StringType, false, new MetadataBuilder().build())});

	/**
	 * Same column names as TRIPLE_SCHEMA, but each value is a long.
	 */
	public static final StructType TRIPLE_ENCODED_SCHEMA = new StructType(new StructField[] {
			new StructField("s", DataTypes.LongType, false, new MetadataBuilder().build()),
			new StructField("p", DataTypes.LongType, false, new MetadataBuilder().build()),
			new StructField("o", DataTypes.LongType, false, new MetadataBuilder().build())});

	/**
	 * The three non-nullable triple columns followed by two nullable string columns, sid and oid,
	 * in that order.
	 */
	public static final StructType TRIPLE_ID_SCHEMA = new StructType(new StructField[] {
			new StructField("s", DataTypes.StringType, false, new MetadataBuilder().build()),
			new StructField("p", DataTypes.StringType, false, new MetadataBuilder().build()),
			new StructField("o", DataTypes.StringType, false, new MetadataBuilder().build()),
			new StructField("sid", DataTypes.StringType, true, new MetadataBuilder().build()),
			new StructField("oid", DataTypes.StringType, true, new MetadataBuilder().build())
	});

	private final StructType schema;
	private final Map<String, String> options;
	private Set<TableCapability> capabilities;

	/**
	 * Constructor taking the schema and the options of the table
	 *
	 * @param theSchema sets the schema
	 * @param theOptions the options map for the data to be read or written
	 */
	public DrasatorTable(final StructType theSchema, final Map<String, String> theOptions) {
		schema = theSchema;
		options = theOptions;
	}

	@Override
	public ScanBuilder newScanBuilder(final CaseInsensitiveStringMap theOptions) {
		// The scan receives the options passed to this call, not the options map stored at
		// construction, while the schema is the stored one.
		return new DrasatorScanBuilder(schema, theOptions.asCaseSensitiveMap());
	}

	/**
	 * Truncate always starts as false here; Spark turns it on through
	 * DrasatorWriteBuilder.truncate().
	 */
	@Override
	public WriteBuilder newWriteBuilder(final LogicalWriteInfo theWriteInfo) {
		return new DrasatorWriteBuilder(theWriteInfo, false);
	}

	@Override
	public String name() {
		return Options.DATABASE.read(options);
	}

	@Override
	public StructType schema() {
		return schema;
	}

	@Override
	public Set<TableCapability> capabilities() {

		// Built on the first call, so later calls return the same set instance.
		if (capabilities == null) {
			capabilities = new HashSet<>();
			capabilities.add(TableCapability.BATCH_READ);
            capabilities.add(TableCapability.BATCH_WRITE);
            capabilities.add(TableCapability.STREAMING_WRITE);
            capabilities.add(TableCapability.TRUNCATE);
            // Lets Spark write dataframes whose schema differs from schema(); the writers take
            // their schema from the write's logical info.
            capabilities.add(TableCapability.ACCEPT_ANY_SCHEMA);
		}

		return capabilities;
	}
}
