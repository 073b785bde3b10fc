package com.drasator.spark.datasource.write;

import com.selrobex.drasator.api.Connection;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.Options;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Map;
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
    final Map<String, String> options = writeInfo.options().asCaseSensitiveMap();
    // The target is cleared once, here on the driver before any partition writes, so no
    // partition's removal can delete rows another partition has already committed. With a named
    // graph only that graph is cleared, otherwise the whole database.
    if (truncate) {
      try (Connection conn = ConnectionUtils.connect(options)) {
        conn.begin();
        final String ngString = Options.WRITE_NG_IRI.read(options);
        if (ngString != null) {
          conn.remove().context(Values.iri(ngString));
        } else {
          conn.remove().all();
        }
        conn.commit();
      }
    }
    // Every partition writer gets the case-sensitive options and only adds.
    return new DrasatorDataWriterFactory(writeInfo.schema(), options, false);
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
