package com.selrobex.tx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * The format of a kind of {@link TransactionData}: how its data is written to and read from a transaction log.
 * Formats are enums; the constant itself is serialized ahead of the data so the reader knows which format to read
 * it with.
 *
 * @param <T> the type of the data
 * @param <E> the format itself
 */
public interface TransactionDataFormat<T, E extends TransactionDataFormat<T, E>> extends Serializable {

	/**
	 * Write the data of the transaction data.
	 *
	 * @param theData the transaction data, of this format
	 * @param theOutput the output
	 * @throws IOException if writing fails
	 */
	void writeTo(TransactionData<T, E> theData, DataOutput theOutput) throws IOException;

	/**
	 * Read the data written by {@link #writeTo}.
	 *
	 * @param theInput the input
	 * @return the transaction data
	 * @throws IOException if reading fails
	 */
	TransactionData<T, E> readFrom(DataInput theInput) throws IOException;
}
