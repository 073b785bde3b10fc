/*
 * Creates one writer per Spark partition, for both batch and streaming writes, and picks its type
 * from the options. A non-empty SMS option gives a DrasatorSMSDataWriter; otherwise a non-empty ER
 * write option gives a DrasatorEROutputWriter; otherwise a DrasatorAutomaticDataWriter is made.
 * Every writer gets the same schema, options and truncate flag, and the task and epoch ids are
 * ignored.
 */
package com.drasator.spark.datasource.write;

import com.drasator.spark.entityresolution.DrasatorEROutputWriter;
import com.drasator.spark.utils.Options;

import java.util.Map;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.write.DataWriter;
import org.apache.spark.sql.connector.write.DataWriterFactory;
import org.apache.spark.sql.connector.write.streaming.StreamingDataWriterFactory;
import org.apache.spark.sql.types.StructType;

public class DrasatorDataWriterFactory implements DataWriterFactory, StreamingDataWriterFactory {

  private final StructType schema;
  private final Map<String, String> options;
  /**
   * The batch path always passes false here, while the streaming path passes the builder's flag,
   * so each streaming partition writer runs the removal itself.
   */
  private final boolean truncate;

  public DrasatorDataWriterFactory(final StructType theSchema, final Map<String, String> theOptions, boolean theTruncate) {
    schema = theSchema;
    options = theOptions;
    truncate = theTruncate;
  }

  @Override
  public DataWriter<InternalRow> createWriter(final int thePartitionId, final long theTaskId) {
    return writer(thePartitionId);
  }

  @Override
  public DataWriter<InternalRow> createWriter(final int thePartitionId, final long theTaskId, final long theEpochId) {
    return writer(thePartitionId);
  }

  private DrasatorDataWriter writer(final int thePartitionId) {
    final DrasatorDataWriter writer;
    // The SMS option is checked first, so it wins when both the SMS and ER options are set.
    if (Options.WRITE_SMS.read(options) != null && !Options.WRITE_SMS.read(options).isEmpty()) {
      writer = new DrasatorSMSDataWriter(schema, options, thePartitionId, truncate);
    } else if (Options.ER_WRITE.read(options) != null && !Options.ER_WRITE.read(options).isEmpty()) {
      writer = new DrasatorEROutputWriter(schema, options, thePartitionId, truncate);
    } else {
      writer = new DrasatorAutomaticDataWriter(schema, options, thePartitionId, truncate);
    }
    return writer;
  }
}
