/*
 * Splits a read into input partitions using the dataset size and partition count options, and
 * hands every partition to a reader factory that shares the same schema and options.
 */
package com.drasator.spark.datasource;

import com.drasator.spark.utils.Options;

import java.util.Map;

import org.apache.spark.sql.connector.read.Batch;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.types.StructType;

public class DrasatorBatch implements Batch {
    private final StructType schema;
    private final Map<String, String> options;

    public DrasatorBatch(StructType schema, Map<String, String> options) {
        this.schema = schema;
        this.options = options;
    }
    @Override
    public InputPartition[] planInputPartitions() {
        Integer total = Options.DATASET_SIZE.read(options);
        Integer count = Options.DATASET_PARTITIONS.read(options);

        // A missing or non-positive size or count yields a single partition with offset 0 and
        // limit 0, which the reader treats as having no limit.
        if (total == null || total <= 0 || count == null || count <= 0) {
            return new InputPartition[]{new DrasatorInputPartition()};
        }

        // Adding one rounds up so that count partitions cover total rows: for total 10 and count
        // 3, limit is 4, the offsets are 0, 4 and 8, and the last partition reads at most 2 rows.
        int limit = (total / count) + 1;

        InputPartition[] partitions = new InputPartition[count];
        for (int i = 0; i < count; i++) {
            partitions[i] = new DrasatorInputPartition(i * limit, limit);
        }
        return partitions;
    }
    @Override
    public PartitionReaderFactory createReaderFactory() {
        return new DrasatorPartitionReaderFactory(schema, options);
    }
}
