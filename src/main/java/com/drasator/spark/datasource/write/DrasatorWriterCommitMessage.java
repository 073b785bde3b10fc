/*
 * Reports which partition committed and carries nothing else; its only readable form is toString,
 * for example DrasatorWriterCommitMessage{partitionId=3}.
 */
package com.drasator.spark.datasource.write;

import org.apache.spark.sql.connector.write.WriterCommitMessage;

public class DrasatorWriterCommitMessage implements WriterCommitMessage  {

	private final int partitionId;

	public DrasatorWriterCommitMessage(final int thePartitionId) {
		partitionId = thePartitionId;
	}

	@Override
	public String toString() {
		return "DrasatorWriterCommitMessage{" +
				"partitionId=" + partitionId + "}";
	}
}
