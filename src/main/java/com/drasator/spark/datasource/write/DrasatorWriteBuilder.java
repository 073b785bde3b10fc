/*
 * Builds the write that Spark carries out, for both batch and streaming. The truncate flag never
 * changes on an instance: truncate() returns a new builder with the flag set. build() returns a
 * Write whose batch and streaming sides get the same logical info and flag.
 */
package com.drasator.spark.datasource.write;

import org.apache.spark.sql.connector.write.BatchWrite;
import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.SupportsTruncate;
import org.apache.spark.sql.connector.write.Write;
import org.apache.spark.sql.connector.write.WriteBuilder;
import org.apache.spark.sql.connector.write.streaming.StreamingWrite;

public class DrasatorWriteBuilder implements WriteBuilder, SupportsTruncate {

  private final LogicalWriteInfo writeInfo;
  private final boolean truncate;

  public DrasatorWriteBuilder(final LogicalWriteInfo theWriteInfo, final boolean theTruncate) {
    writeInfo = theWriteInfo;
    truncate = theTruncate;
  }

  @Override
  public Write build() {
    return new Write() {
      @Override
      public BatchWrite toBatch() {
        return new DrasatorBatchWriter(writeInfo, truncate);
      }

      @Override
      public StreamingWrite toStreaming() {
        return new DrasatorStreamWriter(writeInfo, truncate);
      }
    };
  }

  @Override
  public WriteBuilder truncate() {
    // A new instance is returned, so the builder the table created stays non-truncating.
    return new DrasatorWriteBuilder(writeInfo, true);
  }
}
