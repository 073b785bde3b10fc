package com.selrobex.tx.api.logging;

import com.google.errorprone.annotations.Immutable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>
 * Interface that must be implemented by all enums to be used as a format in the
 * {@link com.selrobex.tx.api.logging.impl.disk.DiskTxLog}
 * </p>
 *
 * <p>
 * <strong>Undefined Behavior Warning</strong>  Implement {@link java.lang.Comparable} if you wish for calls to {@link java.lang.Comparable#compareTo(Object)}
 * provide a workable ordering of the enumerated instances.
 * </p>
 *
 *
 */
@Immutable
public interface LogFormat {

	/**
	 * The header pairs this format with a version number.
	 */
	LogHeader getHeader();

	/**
	 * Encodes one record onto the output.
	 */
	void writeTo(TxLogRecord theRecord, DataOutput theDataOutput) throws IOException;

	/**
	 * Decodes one record from the input; I/O failures surface as IOException.
	 */
	TxLogRecord readFrom(DataInput theDataInput) throws IOException;
}
