/*
 * Finds the oldest transaction still active and asks the vacuuming manager to drop the statistics
 * older than it. With no active transaction, it falls back to the id of the last stored
 * statistics, read from the statistics transaction set. If that store or entry is absent, it does
 * nothing. Each run is independent and keeps no state between runs.
 */
package com.selrobex.drasator.index.disk.statistics;

import java.util.List;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the statistics no reader can use anymore: the versions older than the oldest one still in use (or, when
 * none is in use, older than the last one stored).
 */
public class StatisticVacuumingWorker implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatisticVacuumingWorker.class);

	private final NativeDatabase mNativeDatabase;

	public StatisticVacuumingWorker(final NativeDatabase theNativeDatabase) {
		mNativeDatabase = theNativeDatabase;
	}

	@Override
	public void run() {
		final StatisticVacuumingManager aManager = mNativeDatabase.getStatisticVacuumingManager();

		// Starts at Long.MAX_VALUE so that any active id lowers it; if it is still MAX_VALUE after
		// the loop, the list was empty.
		long aOldest = Long.MAX_VALUE;
		// a copy-on-write list: iterating it sees a snapshot
		final List<Long> aActive = aManager.getActiveTransactions();
		for (Long aTxId : aActive) {
			aOldest = Math.min(aOldest, aTxId);
		}

		if (aOldest == Long.MAX_VALUE) {
			// the id of the last statistics stored is kept under the key 0
			final byte[] aKey = new byte[Long.BYTES];
			// An 8-byte key holding 0. It is written with the same byte-order flag that is later
			// used to read the stored id.
			ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);

			final NativeKVStore aStatsTxStore = mNativeDatabase.getStatTxSet();
			// A database without this store is treated like one without the entry: nothing is
			// vacuumed.
			final byte[] aLastTxId = aStatsTxStore == null ? null : aStatsTxStore.get(aKey);
			if (aLastTxId == null) {
				return;
			}
			aOldest = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
		}

		LOGGER.debug("Vacuuming the statistics of {} older than {}", mNativeDatabase.name(), aOldest);
		aManager.vacuum(aOldest);
	}
}
