/*
 * Creates a reader for each input partition by copying the shared options and adding that
 * partition's limit and offset as strings, which the reader then reads back through its own offset
 * and limit options.
 */
package com.drasator.spark.datasource;

import java.util.Map;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.types.StructType;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class DrasatorPartitionReaderFactory implements PartitionReaderFactory {
    private final StructType schema;
    private final Map<String, String> options;

    public DrasatorPartitionReaderFactory(StructType schema, Map<String, String> options) {
        this.schema = schema;
        this.options = options;
    }
    @Override
    public PartitionReader<InternalRow> createReader(InputPartition partition) {
        // Only DrasatorInputPartition is expected; with assertions off, a wrong type fails at the
        // cast.
        assert partition instanceof DrasatorInputPartition;

        DrasatorInputPartition part = (DrasatorInputPartition) partition;

        // The incoming options must not already hold the offset or limit keys, because the
        // immutable map builder throws on duplicate keys at build time.
        ImmutableMap<String, String> readerOptions = new ImmutableMap.Builder<String, String>()
                .putAll(options)
                .put(DrasatorPartitionReader.LIMIT.getName(), Integer.toString(part.getLimit()))
                .put(DrasatorPartitionReader.OFFSET.getName(), Integer.toString(part.getOffset()))
                .build();

        return new DrasatorPartitionReader(schema, readerOptions);
    }
}
