/*
 * Pairs one native database handle with a shared list of transaction ids. It forwards vacuum
 * requests to native code using that handle, and hands task submission and waiting to the process
 * manager.
 */
package com.drasator.starrocks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;

public final class StatisticVacuumingManager {

	private final long mDbHandle;

	/**
	 * A copy-on-write list, so it can be read while other threads add or remove ids.
	 * getActiveTransactions returns this same list rather than a copy, so changes made by callers
	 * show up here.
	 */
	private final List<Long> mTransactions = new CopyOnWriteArrayList<>();

	private final AsyncRocksDBProcessManager mRocksDBProcessManager;

	public StatisticVacuumingManager(final long theDbHandle, final AsyncRocksDBProcessManager theRocksDBProcessManager) {
		mDbHandle = theDbHandle;
		mRocksDBProcessManager = theRocksDBProcessManager;
	}

	public final List<Long> getActiveTransactions() {
		return mTransactions;
	}

	public void vacuum(final long theTransactionId) {
		vacuum(theTransactionId, mDbHandle);
	}

	private native void vacuum(final long theTransactionId, final long theDbHandle);

	/**
	 * Submit a run of the manager.
	 *
	 * @param theExecutorService The execution framework to run this on
	 * @param theTask            The specific instance of the manager to run.
	 */
	public void submitVacuuming(ListeningExecutorService theExecutorService, Runnable theTask) {
		// The task is submitted through the process manager, so awaitTermination waits on tasks
		// submitted this way.
		mRocksDBProcessManager.submitProcess(theExecutorService, theTask);
	}

	public void awaitTermination(int theTimeout) throws InterruptedException, ExecutionException, TimeoutException {
		mRocksDBProcessManager.await(theTimeout);
	}
}
