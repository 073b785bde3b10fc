/*
 * Serialises a single Boolean transaction payload through one enum instance. writeTo emits a
 * four-byte length followed by the bytes from ByteStreams2, and readFrom reads them back in the
 * same order. The two methods must stay symmetrical.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum PerformReasoning implements TransactionDataFormat<Boolean, PerformReasoning> {
	Instance;

	/**
	 * @see com.selrobex.tx.api.TransactionDataFormat#readFrom(java.io.DataInput)
	 */
	@Override
	public TransactionData<Boolean, PerformReasoning> readFrom(DataInput theInput) throws IOException {
		// The length prefix sizes the buffer exactly, and readFully then blocks until that many
		// bytes arrive or throws EOFException.
		byte[] aData = new byte[theInput.readInt()];

		theInput.readFully(aData);

		return TransactionData.create(Instance, ByteStreams2.fromByteArray(aData, Boolean.class));
	}

	/**
	 * @see com.selrobex.tx.api.TransactionDataFormat#writeTo(com.selrobex.tx.api.TransactionData, java.io.DataOutput)
	 */
	@Override
	public void writeTo(TransactionData<Boolean, PerformReasoning> theData, DataOutput theOutput) throws IOException {
		byte[] aData = ByteStreams2.toByteArray(theData.getData());

		// The length is written before the bytes so readFrom knows how much to consume.
		theOutput.writeInt(aData.length);
		theOutput.write(aData);
	}
}
