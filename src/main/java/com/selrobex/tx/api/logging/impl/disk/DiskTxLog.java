package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link TxLog} kept in a file. The file starts with the log header; the records follow it. The file may be
 * rotated when it grows too large, which can be held off while a range of it is being read.
 */
public interface DiskTxLog extends TxLog {

	/**
	 * Hold off rotation of the file until {@link #allowRotation()}.
	 */
	void prohibitRotationTemporarily();

	/**
	 * Allow rotation again after {@link #prohibitRotationTemporarily()}.
	 */
	void allowRotation();

	/**
	 * @return the offset in the file where the header ends and the first record begins
	 */
	long getHeaderEndOffsetInFile();

	/**
	 * @return the offset in the file where the last appended record ends, counting records not yet flushed
	 */
	long getLastRecordEndOffsetInFile();

	/**
	 * Read a range of the file.
	 *
	 * @param theBeginOffsetInFile the first offset of the range
	 * @param theEndOffsetInFile the offset after the range
	 * @return the bytes of the range
	 * @throws IOException if the file cannot be read
	 */
	InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException;
}
