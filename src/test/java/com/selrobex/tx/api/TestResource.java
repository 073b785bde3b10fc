/*
 * A participant for the transaction tests. join opens a resource transaction and registers it,
 * write records a value in that resource transaction and logs it, and the transaction manager then
 * drives prepare, commit or rollback. Its public fields let a test read what was committed or
 * rolled back, and set failure flags before committing.
 */
package com.selrobex.tx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource for the transaction tests: it joins a transaction with a resource transaction of its own, logs each
 * value written as a change, and keeps the values of its committed changes. It can be told to vote no on prepare or
 * to fail its commit.
 */
public final class TestResource implements Transactional {

	/**
	 * The format of the logged changes: a text value.
	 */
	public enum Text implements TransactionDataFormat<String, Text> {
		INSTANCE;

		@Override
		public void writeTo(final TransactionData<String, Text> theData, final DataOutput theOutput) throws IOException {
			// Each value is framed as an int byte count followed by its UTF-8 bytes. readFrom
			// reads the same layout, so an empty string round-trips as a count of 0.
			byte[] aBytes = theData.getData().getBytes(StandardCharsets.UTF_8);
			theOutput.writeInt(aBytes.length);
			theOutput.write(aBytes);
		}

		@Override
		public TransactionData<String, Text> readFrom(final DataInput theInput) throws IOException {
			byte[] aBytes = new byte[theInput.readInt()];
			theInput.readFully(aBytes);
			return TransactionData.create(INSTANCE, new String(aBytes, StandardCharsets.UTF_8));
		}
	}

	private final byte[] mId;

	public final List<String> mCommitted = new ArrayList<>();

	public int mRollbacks = 0;

	public boolean mVoteNo = false;

	public boolean mFailCommit = false;

	private Transaction mTransaction;

	private ResTx mResTx;

	public TestResource(final String theId) {
		mId = theId.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getId() {
		return mId;
	}

	@Override
	public void join(final Transaction theTransaction) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		// Each join replaces the current transaction and resource transaction, so after a second
		// join, writes go only to the latest one. write needs a prior join, since mResTx starts
		// null.
		mTransaction = theTransaction;
		mResTx = new ResTx();
		theTransaction.join(mResTx);
	}

	/**
	 * Write a value in the joined transaction
	 */
	public void write(final String theValue) {
		TransactionData<String, Text> aData = TransactionData.create(Text.INSTANCE, theValue);
		mResTx.add(aData);
		// The value is kept in the resource transaction for commit and logged under its id for
		// recovery.
		mTransaction.appendToTransactionLog(aData, mResTx.getId());
	}

	private final class ResTx extends BaseResourceTransaction {
		private ResTx() {
			super(mId);
		}

		private void add(final TransactionData<String, Text> theData) {
			append(theData);
		}

		@Override
		protected PrepareResult prepare() {
			// The refusal message starts with the resource's id, which is what the tests look for
			// in the prepare exception.
			return mVoteNo ? PrepareResult.failure(new String(mId, StandardCharsets.UTF_8) + " cannot commit") : PrepareResult.success();
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			// Failing before the loop leaves mCommitted untouched, so a failed resource has
			// committed nothing.
			if (mFailCommit) {
				throw new ResourceTransactionException(new String(mId, StandardCharsets.UTF_8) + " failed to commit");
			}
			// Changes are copied in the order they were appended.
			for (TransactionData aData : getChanges()) {
				mCommitted.add((String) aData.getData());
			}
		}

		@Override
		protected void rollback() {
			mRollbacks++;
		}
	}
}
