/*
 * Runs maintenance over the indices of a database as a fork-join task. If requested, each ternary
 * index is flushed and then compacted in turn. After that, one VacuumTask per binary index, unary
 * index and context index runs in parallel through invokeAll, and exec returns once all finish.
 * Progress and cancellation come from the shared Liveness, which every subtask consults.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.NativeProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

public class NativeDatabaseVacuum extends ForkJoinTask<Void> {

	private final NativeDatabase database;

	/**
	 * When false, ternary indices are skipped and only count indices are vacuumed.
	 */
	private final boolean vacuumTernary;

	private final Liveness mLiveness;


	public NativeDatabaseVacuum(NativeDatabase theDatabase, boolean vacuumTernary, Liveness theAlive) {
		this.database = theDatabase;
		this.vacuumTernary = vacuumTernary;
		mLiveness = theAlive;
	}

	@Override
	protected boolean exec() {
		if (vacuumTernary) {
			Set<TernaryOrder> ternaryOrders = database.ternaryOrders();
			for (TernaryOrder to : ternaryOrders) {
				NativeIndex<Quad> ternaryIndex = database.ternaryIndex(to);
				ternaryIndex.flush();
				ternaryIndex.compact(NativeProgressListener.wrap(mLiveness));
			}
		}

		Set<BinaryOrder> binaryOrders = database.binaryOrders();
		Set<UnaryOrder> unaryOrders = database.unaryOrders();

		List<ForkJoinTask<Void>> vacuumTasks;
		// Sized for one task per binary and unary order; a context task may grow it by one.
		vacuumTasks = new ArrayList<>(binaryOrders.size() + unaryOrders.size());
		for (BinaryOrder bo : binaryOrders) {
			vacuumTasks.add(new VacuumTask<>(database.binaryIndex(bo), mLiveness));
		}

		for (UnaryOrder uo : unaryOrders) {
			vacuumTasks.add(new VacuumTask<>(database.unaryIndex(uo), mLiveness));
		}

		if (database.hasContextIndex()) {
			vacuumTasks.add(new VacuumTask<>(database.contextIndex(), mLiveness));
		}

		// Blocks until all subtasks complete.
		invokeAll(vacuumTasks);

		return true;
	}

	@Override
	public Void getRawResult() {
		return null;
	}

	@Override
	protected void setRawResult(Void value) {

	}

	/**
	 * Vacuums one count index in fixed batches while reporting progress.
	 */
	private static class VacuumTask<T> extends ForkJoinTask<Void> {

		private final NativeCountIndex<T> idx;

		private final Liveness mLiveness;

		VacuumTask(NativeCountIndex<T> theIdx, Liveness alive) {
			idx = theIdx;
			mLiveness = alive;
		}

		@Override
		public Void getRawResult() {
			return null;
		}

		@Override
		protected void setRawResult(final Void value) {

		}

		@Override
		protected boolean exec() {
			// Adds the estimated size to the maximum progress; an IOException leaves the maximum
			// unchanged and vacuuming still proceeds.
			mLiveness.reporter().ifPresent(r -> {
				try {
					r.incrementMaxProgress(idx.estimatedSize());
				} catch (final IOException e) {
					//Ignore
				}
			});
			// try-with-resources closes the vacuumer even on early return or exception.
			try (var vacuum = idx.openVacuum()) {
				// Stops on completion or on Liveness cancellation, returning true in both cases;
				// only cancellation of this task itself returns false.
				while (!vacuum.isDone() && !mLiveness.isCancelled()) {
					if (isCancelled()) {
						return false;
					}
					// Each step requests 1024, and progress advances by a fixed 1024 without using
					// any result from vacuumNext.
					vacuum.vacuumNext(1024L);
					mLiveness.reporter().ifPresent(r-> r.increment(1024L));
				}
			}
			return true;
		}
	}

}
