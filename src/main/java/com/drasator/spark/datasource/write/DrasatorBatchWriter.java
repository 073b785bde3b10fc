package com.drasator.spark.datasource.write;

import java.util.Arrays;
import java.util.Objects;

import org.apache.spark.sql.connector.write.BatchWrite;
import org.apache.spark.sql.connector.write.DataWriterFactory;
import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.PhysicalWriteInfo;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the contents of a spark dataframe to Drasator in batch mode
 *
 */
public class DrasatorBatchWriter implements BatchWrite {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorBatchWriter.class);

  private final LogicalWriteInfo writeInfo;
  private final boolean truncate;

  public DrasatorBatchWriter(final LogicalWriteInfo theWriteInfo, final boolean theTruncate) {
    writeInfo = theWriteInfo;
    truncate = theTruncate;
  }

  @Override
  public DataWriterFactory createBatchWriterFactory(final PhysicalWriteInfo thePhysicalWriteInfo) {
    // Every partition writer gets the case-sensitive options and the same truncate flag.
    return new DrasatorDataWriterFactory(writeInfo.schema(), writeInfo.options().asCaseSensitiveMap(), truncate);
  }

	/**
	 * Each partition has already committed its own transaction, so this step only logs.
	 */
	@Override
	public void commit(final WriterCommitMessage[] writerCommitMessages) {
		LOGGER.debug("Write commit {}", writerCommitMessages.length);
	}

	/**
	 * Throws instead of rolling back. The message counts partitions that reported success, for
	 * example "Write abort (2/5)".
	 */
	@Override
	public void abort(final WriterCommitMessage[] writerCommitMessages) {
		long tasksCompleted = Arrays.stream(writerCommitMessages)
				    .filter(Objects::nonNull)
				    .count();
		throw new DrasatorWriteException(String.format("Write abort (%s/%s)", tasksCompleted, writerCommitMessages.length));
	}
}
