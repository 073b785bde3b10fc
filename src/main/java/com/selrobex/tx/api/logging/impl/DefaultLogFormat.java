/*
 * Serializes TxLogRecords to a DataOutput and reads them back, using a shared prefix of log id,
 * transaction id and one type byte, followed by a body chosen by the record type. writeTo and
 * readFrom must mirror each other field by field. Join carries a length-prefixed resource id and a
 * resource transaction id. Update carries the length-prefixed serialized data format and then
 * whatever that data writes itself. The single constant exposes a header built from its version
 * number.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

/**
 * Implements the default log file format for {@link TxLog}s.
 */
public enum DefaultLogFormat implements LogFormat {

	V3(3);

	/**
	 * Built once per constant in the constructor, from the version number given there.
	 */
	private final transient LogHeader<DefaultLogFormat> mHeader;

	DefaultLogFormat(final int theVersion) {
		// Passing this lets the header refer back to the format it describes; for V3 the version
		// is 3.
		mHeader = LogHeader.create(theVersion, this);
	}

	@Override
	public String toString() {
		return "Default Log Format";
	}

	@Override
	public void writeTo(final TxLogRecord txLogRecord, final DataOutput output) throws IOException {
		output.writeLong(txLogRecord.getLogId());
		output.writeLong(txLogRecord.getTxId());
		// The type is stored as a single byte, which readFrom maps back through
		// RecordType.fromInt.
		output.writeByte(txLogRecord.getType().toInt());

		switch (txLogRecord.getType()) {
			case Started:
			case Done:
				// The UUID is written as two longs, most significant bits first, for 16 bytes, then
				// the time of the record.
				writeUUID(output, txLogRecord.getUUID());
				output.writeLong(txLogRecord.getTime());
				break;
			case Join:
				final byte[] resourceId = txLogRecord.getResourceId();
				// The length goes first so that readFrom can size its array before calling
				// readFully.
				output.writeInt(resourceId.length);
				output.write(resourceId);
				output.writeLong(txLogRecord.getResourceTxId());
				break;
			case Update:
				TransactionData transactionData = txLogRecord.getData();

				// The format object is stored as bytes before the data, so that the reader can
				// rebuild it before it has to decode what follows.
				byte[] transactionDataFormatBytes = ByteStreams2.toByteArray(transactionData.getFormat());
				output.writeInt(transactionDataFormatBytes.length);
				output.write(transactionDataFormatBytes);
				// No length is kept for the data itself, so reading relies on the format consuming
				// exactly what this call wrote.
				transactionData.writeTo(output);
				break;
			case Commit:
			case Complete:
			case Rollback:
			case Prepare:
			case DataComplete:
				// These types have no body; such a record is only 8 + 8 + 1 = 17 bytes of ids and
				// type.
				break;
			default:
				throw new IllegalStateException("Unknown record type: " + txLogRecord.getType());
		}
	}

	@Override
	public TxLogRecord readFrom(final DataInput input) throws IOException {
		long logId = input.readLong();
		long txId = input.readLong();
		byte recordTypeId = input.readByte();
		// An id with no matching type is reported as an IOException, so bad input shows up as a
		// read error.
		TxLogRecord.RecordType recordType =
			TxLogRecord.RecordType.fromInt(recordTypeId)
								  .orElseThrow(() -> new IOException("Unknown record type id: " + recordTypeId));

		switch (recordType) {
			case Started:
			case Done: {
				UUID uuid = readUUID(input);
				// Fields that this type does not carry are passed as 0 or null, as is the time of the
				// types that do not keep it.
				return new TxLogRecord(logId, recordType, uuid, txId, 0L, null, null, input.readLong());
			}
			case Join: {
				int resourceIdLength = input.readInt();
				// The length comes straight from the stream; readFully fails with EOFException if
				// the input ends before that many bytes are read.
				byte[] resourceId = new byte[resourceIdLength];
				input.readFully(resourceId);
				long resourceTxId = input.readLong();
				return new TxLogRecord(logId, recordType, null, txId, resourceTxId, resourceId, null, 0L);
			}
			case Update: {
				int transactionDataFormatBytesLength = input.readInt();
				byte[] transactionDataFormatBytes = new byte[transactionDataFormatBytesLength];
				input.readFully(transactionDataFormatBytes);
				TransactionDataFormat<?, ?> transactionDataFormat =
					ByteStreams2.fromByteArray(transactionDataFormatBytes, TransactionDataFormat.class);
				// The rebuilt format reads the data body directly from the same input.
				TransactionData<?, ?> transactionData = transactionDataFormat.readFrom(input);
				return new TxLogRecord(logId, recordType, null, txId, 0, null, transactionData, 0L);
			}
			case Commit:
			case Complete:
			case Rollback:
			case Prepare:
			case DataComplete:
				// Only the ids and the type are restored; all other fields are zero or null.
				return new TxLogRecord(logId, recordType, null, txId, 0, null, null, 0L);
			default:
				throw new IllegalStateException("Unknown record type: " + recordType);
		}
	}

	private static void writeUUID(final DataOutput output, final UUID uuid) throws IOException {
		output.writeLong(uuid.getMostSignificantBits());
		output.writeLong(uuid.getLeastSignificantBits());
	}

	private static UUID readUUID(final DataInput input) throws IOException {
		// Java evaluates arguments left to right, so the first long read becomes the most
		// significant bits, matching the order used by writeUUID.
		return new UUID(input.readLong(), input.readLong());
	}

	@Override
	public LogHeader<DefaultLogFormat> getHeader() {
		return mHeader;
	}
}
