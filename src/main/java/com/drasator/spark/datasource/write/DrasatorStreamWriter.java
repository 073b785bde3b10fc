/*
 * Streaming-write side of the connector, handing Spark one writer factory per query for its
 * epochs. Unlike the batch path, nothing is cleared on the driver: the builder's truncate flag
 * passes straight to the factory, so each partition writer runs the removal in its own
 * transaction. Epoch commit only logs, while abort counts the partitions that returned a commit
 * message and throws DrasatorWriteException.
 */
package com.drasator.spark.datasource.write;

import java.util.Arrays;
import java.util.Objects;

import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.PhysicalWriteInfo;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.connector.write.streaming.StreamingDataWriterFactory;
import org.apache.spark.sql.connector.write.streaming.StreamingWrite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the contents of a streaming spark dataframe to Drasator
 *
 */
public class DrasatorStreamWriter implements StreamingWrite {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorStreamWriter.class);

	private final LogicalWriteInfo writeInfo;
	private final boolean truncate;

	public DrasatorStreamWriter(final LogicalWriteInfo theWriteInfo, final boolean theTruncate) {
		writeInfo = theWriteInfo;
		truncate = theTruncate;
	}

	@Override
	public StreamingDataWriterFactory createStreamingWriterFactory(final PhysicalWriteInfo thePhysicalWriteInfo) {
		// The options map is the case-sensitive view of the write's options.
		return new DrasatorDataWriterFactory(writeInfo.schema(), writeInfo.options().asCaseSensitiveMap(), truncate);
	}

	@Override
	public void commit(final long epochId, final WriterCommitMessage[] writerCommitMessages) {
		LOGGER.debug("Write commit {} (epoch {})", writerCommitMessages.length, epochId);
	}

	@Override
	public void abort(long epochId, WriterCommitMessage[] writerCommitMessages) {
		// Only non-null messages are counted, so 3 of 4 tasks done in epoch 7 gives "Write abort
		// (3/4) (epoch 7)".
		long tasksCompleted = Arrays.stream(writerCommitMessages)
				.filter(Objects::nonNull)
				.count();
		throw new DrasatorWriteException(String.format("Write abort (%s/%s) (epoch %s)", tasksCompleted, writerCommitMessages.length, epochId));
	}
}
