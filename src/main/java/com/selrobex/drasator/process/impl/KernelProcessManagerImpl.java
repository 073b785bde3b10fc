package com.selrobex.drasator.process.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Progress;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.AbstractProcessInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.server.ProcessDuplicateIDException;
import com.selrobex.drasator.server.ProcessNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.math.IntMath;

public class KernelProcessManagerImpl implements KernelProcessManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelProcessManager.class);

	private final AtomicReferenceArray<ProcessMonitor> mMonitors;

	private final ConcurrentMap<String, Integer> mIdMap;

	public static Builder builder(String kernelId) {
		return new Builder(kernelId);
	}

	public static class Builder {

		private final String mKernelId;

		private int mMaxID = 1 << 14; // default: 2^14

		private CancellationManager mCancellationManager;

		private ProcessManager mNative;

		private Builder(String kernelId) {
			mKernelId = kernelId;
		}

		/**
		 * Set the cancellation manager for registering and controlling cancellation points.
		 */
		public Builder cancellationManager(CancellationManager cancellationManager) {
			mCancellationManager = cancellationManager;
			return this;
		}

		/**
		 * Set the maximal number of monitors that can exist concurrently.
		 * The number will be rounded up to the next power of two.
		 */
		public Builder maxID(int maxID) {
			Preconditions.checkArgument(maxID > 0, "Negative numbers are not allowed");
			mMaxID = maxID;
			return this;
		}

		/**
		 * Intercept requests for native processes
		 */
		public Builder nativeProcesses(ProcessManager pm) {
			mNative = pm;
			return this;
		}

		public KernelProcessManagerImpl build() {
			return new KernelProcessManagerImpl(this);
		}
	}

	private final AtomicInteger mNextID = new AtomicInteger(0);

	private final int mMaskID;

	private final String mKernelId;

	private final CancellationManager mCancellationManager;

	private ProcessListener mListener = ProcessListener.NONE;

	private final ProcessManager mNative;

	private KernelProcessManagerImpl(Builder builder) {
		// Rounding up to a power of two lets slots be picked with a bit mask rather than a modulo.
		// For example, maxID 1000 gives cap 1024 and mask 1023.
		int cap = IntMath.ceilingPowerOfTwo(builder.mMaxID);
		// This runs after rounding, and it rejects a maxID of 1 or 2 even though the builder
		// accepts any positive value.
		Preconditions.checkArgument(builder.mMaxID > 2, "max ID must be greater 2");
		mKernelId = builder.mKernelId;
		mMonitors = new AtomicReferenceArray<>(cap);
		mMaskID = cap - 1;
		Preconditions.checkNotNull(builder.mCancellationManager, "CPM cannot be null");
		mCancellationManager = builder.mCancellationManager;
		mNative = builder.mNative;
		mIdMap = new ConcurrentHashMap<>(cap);
	}

	@Override
	public void registerListener(ProcessListener listener) {
		mListener = ProcessListener.both(mListener, listener);
	}

	@Override
	public CancellationManager getCancellationManager() {
		return mCancellationManager;
	}

	@Override
	public String getKernelId() {
		return mKernelId;
	}

	@Override
	public MonitorBuilder create(ProcessType type) {
		return new MonitorBuilderImpl(type);
	}

	/**
	 * Create a new monitor that can be used to observe the progress of a process.
	 *
	 * @param theCheck      the cancel check interface. If null, a cancellation point is registered with the
	 *                      cancellation manager instead
	 * @param theType       the process type
	 * @param theExternalID external ID of the process or null
	 * @param theDB         the database for which the operation is performed
	 * @param theUser       the user who triggered the process
	 */
	@Override
	@Nonnull
	public ProcessMonitor createMonitor(final CancelCheck theCheck, ProcessType theType, String theExternalID, String theDB, String theUser) {
		// With no CancelCheck, the cancellation point is left null and is registered with the
		// cancellation manager during registration.
		CancellationPoint cp = theCheck != null ? CancellationPoint.forCancelCheck("", theCheck) : null;
		final KernelProcessMonitor monitor = new KernelProcessMonitor(this, cp, theType, theExternalID, theDB, theUser);

		// Registration must come first because registerProcess requires NOT_STARTED and
		// executionStarted moves the monitor to RUNNING.
		registerProcess(monitor);
		monitor.executionStarted();

		return monitor;
	}

	/**
	 * Assign an internal ID to the process and register it in the map
	 * @param monitor the monitor that is registered
	 */
	public void registerProcess(KernelProcessMonitor monitor) {
		Preconditions.checkArgument(monitor.getProcessStatus() == ProcessInfo.Status.NOT_STARTED, "process is already started");
		Preconditions.checkArgument(monitor.mInternalId == KernelProcessMonitor.NO_INTERNAL_ID, "process already has an ID assigned");
		int wrapCount = 0;
		// acquire a slot for this process
		// since we use round-robin and process might take arbitrarily long but MaxID will be usually much
		// bigger than the number of threads, we do not need to guard against ABA, i.e. within these few steps
		// the same slot will be acquired and released again.
		int aID = mNextID.getAndIncrement() & mMaskID;
		// Slots are taken round-robin: the shared counter is masked into 0..cap-1 and a slot is
		// claimed only if it is empty. With cap 16384 the mask is 16383, so counter value 16385
		// maps to slot 1. Because cap is a power of two, the mask still yields a valid index after
		// the counter overflows to negative values.
		while (!mMonitors.compareAndSet(aID, null, monitor)) {
			aID = mNextID.getAndIncrement() & mMaskID;
			// Only a draw that lands exactly on slot 1 counts as a wrap. Other threads draw from
			// the same counter, so this thread may pass a full round without seeing slot 1. After
			// 1024 counted wraps the call fails instead of spinning forever.
			if (aID == 1 && ++wrapCount > 1024) {
				// wrapped around more than 1024 times without finding a free slot - give up
				throw new IllegalStateException("Unable to acquire a process slot");
			}
		}
		monitor.mInternalId = aID;
		// Until every step below succeeds, the finally block frees the slot and the external ID
		// entry. This covers a duplicate external ID, a failing listener and a failing
		// cancellation registration.
		boolean unregister = true;
		try {
			if (!Strings.isNullOrEmpty(monitor.getExternalID())) {
				// putIfAbsent keeps any earlier mapping. Comparing the boxed previous value with the
				// int unboxes it, so slot numbers are compared by value.
				Integer previous = mIdMap.putIfAbsent(monitor.getExternalID(), monitor.mInternalId);
				if (previous != null && previous != monitor.mInternalId) {
					throw ProcessDuplicateIDException.create(monitor.getExternalID());
				}
			}

			mListener.onStart(monitor.info());

			// A monitor created without a CancelCheck has no cancellation point until this call.
			// check(), isCancelled() and cancel() dereference it.
			monitor.makeCancellable(mCancellationManager);

			unregister = false;
		}
		finally {

			if (unregister) {
				unregisterProcess(monitor);
			}
		}
	}

	/**
	 * Clear the internal ID and the id map
	 * @param monitor the monitor
	 */
	public void unregisterProcess(KernelProcessMonitor monitor) {
		if (!Strings.isNullOrEmpty(monitor.getExternalID())) {
			mIdMap.remove(monitor.getExternalID(), monitor.mInternalId);
		}
		// The internal ID must already be assigned here, because it indexes the slot being
		// cleared.
		mMonitors.set(monitor.mInternalId, null);
	}

	@Nonnull
	@Override
	public Collection<ProcessInfo> getAllProcesses(Options opts) throws DrasatorException {

		final List<ProcessInfo> aProcessInfos = new ArrayList<>();
		for(int i = 0, n = mMonitors.length(); i < n; i++) {
			ProcessMonitor aMonitor = mMonitors.get(i);
			if (aMonitor != null) {
				aProcessInfos.add(aMonitor.info());
			}
		}

		// we are supposed to add infos from the native
		if (mNative != null && opts.get(SHOW_ALL)) {
			aProcessInfos.addAll(mNative.getAllProcesses());
		}

		return aProcessInfos;
	}

	@Override
	public void filterProcesses(final Predicate<ProcessInfo> filter, final Consumer<ProcessInfo> sink) {
		for(int i = 0, n = mMonitors.length(); i < n; i++) {
			ProcessMonitor monitor = mMonitors.get(i);
			// info() returns the monitor itself, so the filter and the sink see the live object,
			// not a snapshot.
			if (monitor != null && filter.test(monitor.info())) {
				sink.accept(monitor.info());
			}
		}
		if (mNative != null) {
			mNative.filterProcesses(filter, sink);
		}
	}

	@CheckForNull
	public ProcessMonitor getMonitor(String theID) {
		ProcessMonitor aMonitor = null;
		// An external ID takes precedence. Otherwise the ID is read as a slot number, which is
		// what getID returns for processes without an external ID.
		Integer aInternalID = mIdMap.get(theID);
		if (aInternalID == null) {
			try {
				aInternalID = Integer.parseInt(theID);
			}
			catch (NumberFormatException ignore) {
			}
		}
		// only IDs within the slot range can refer to a monitor
		if (aInternalID != null && aInternalID >= 0 && aInternalID < mMonitors.length()) {
			aMonitor = mMonitors.get(aInternalID);
		}
		return aMonitor;
	}

	@Nonnull
	@Override
	public ProcessInfo getProcess(String theID) throws DrasatorException {
		ProcessMonitor aMonitor = getMonitor(theID);

		if (aMonitor == null) {
			// A miss in this kernel is delegated to the native manager when one is configured.
			// Only without one does the lookup fail here.
			if (mNative != null) { // maybe the native layer knows something about this process
				return mNative.getProcess(theID);
			}
			else {
				throw ProcessNotFoundException.create(theID);
			}
		}

		// we return the process info
		return aMonitor.info();
	}

	@Override
	public void cancelProcess(String theID) throws DrasatorException {
		ProcessMonitor aMonitor = getMonitor(theID);

		// An unknown ID is ignored here rather than reported or passed to the native manager.
		if (aMonitor != null) {
			aMonitor.cancel();
		}
	}

	@Override
	public void close() {
		// cancel all tasks that are still running
		for(int i = 0, n = mMonitors.length(); i < n; i++) {
			ProcessMonitor aMonitor = mMonitors.get(i);
			if (aMonitor != null) {
				// Only monitors that are still RUNNING react. Others ignore the cancel.
				aMonitor.cancel("system shutdown");
			}
		}
	}

	/**
	 * Create a monitor object for a (currently) ID-less process.
	 */
	public static class KernelProcessMonitor extends AbstractProcessInfo implements ProcessMonitor {

		/** the process manager this monitor is registered with */
		protected final KernelProcessManagerImpl mProcessManager;

		/** Special value that is used to indicate that the internal ID has not yet been assigned. */
		private static final int NO_INTERNAL_ID = Integer.MIN_VALUE;

		/** Process ID set by this kernel. */
		private int mInternalId = NO_INTERNAL_ID;

		/** progress information */
		protected final ProgressReporter mProgress;

		/** The global cancellation point - used to retrieve and set the 'cancelled' flag */
		@CheckForNull
		private CancellationPoint mCancellationPoint;

		protected KernelProcessMonitor(KernelProcessManagerImpl theManager, CancellationPoint cancelPoint, ProcessType type, String theExternalID, String theDB, String theUser) {
			super(type, theManager.getKernelId(), theExternalID, theDB, theUser, System.currentTimeMillis(), true);
			mProcessManager = theManager;
			// if no progress is required, set it to a NOP method
			mProgress = type.hasProgress() ? new AtomicProgress() : ProgressReporter.SILENT;
			mCancellationPoint = cancelPoint;
		}

		/**
		 * Check if the process is in order (e.g. cancellation)
		 *
		 * @throws RuntimeException in case process is not live.
		 */
		@Override
		public void check() {
			mCancellationPoint.check();
		}

		@Override
		public boolean isCancelled() {
			return mCancellationPoint.isCancelled();
		}

		@Override
		public String getCancellationMessage() {
			return mCancellationPoint.getCancellationMessage();
		}

		/**
		 * Make the tracked process cancellable through the cancellation manager
		 *
		 * @param manager the cancellation manager
		 */
		private void makeCancellable(CancellationManager manager) {
			if (mCancellationPoint == null) {
				mCancellationPoint = registerCP(manager);
			}
		}

		protected CancellationPoint registerCP(CancellationManager manager) {
			String type = getType().toString();
			return manager.registerCancellationPoint(type, getDBName(),
			                                         cause -> new CancellationException(StringUtils.capitalize(type) + " has been cancelled" +
			                                                                            (!Strings.isNullOrEmpty(cause) ? ": " + cause : "") +
			                                                                            " (process ID: " + getID() + ")"));
		}

		@Override
		public synchronized void cancel(String cause) {
			// Only a RUNNING process is cancelled. NOT_STARTED, KILLED and FINISHED monitors are
			// left untouched, so repeated cancels are harmless.
			if (mStatus == Status.RUNNING) {
				mStatus = Status.KILLED;
				LOGGER.debug("Node '{}': Process '{}' cancelled", getKernelID(), getID());

				mCancellationPoint.cancel(cause);
			}
		}

		@Override
		public void close() {
			// Listeners are notified before the slot is released, while the process is still
			// visible.
			mProcessManager.mListener.onEnd(this);
			LOGGER.debug("Node '{}': Process '{}' closed", getKernelID(), getID());
			// Closes the cancellation point and runs executionEnded, which frees the slot.
			AutoCloser.close(mCancellationPoint,
			                 this::executionEnded);
		}

		private synchronized void executionStarted() {
			if (mStatus == Status.NOT_STARTED) {
				LOGGER.debug("{}: execution starts", this.info());
				mStatus = Status.RUNNING;
			}
			else {
				assert false : "Unexpected status for process " + getID() + ": " + mStatus;
			}
		}

		protected synchronized void executionEnded() {
			// KILLED is accepted because a cancelled process still has to be closed to release its
			// slot.
			if (mStatus == Status.RUNNING ||
			    mStatus == Status.KILLED) {
				LOGGER.debug("{}: execution ends", this.info());
				// The slot is freed before the status becomes FINISHED, and the slot may be handed
				// to a new process right away.
				mProcessManager.unregisterProcess(this);
				mStatus = Status.FINISHED;
			}
			else {
				assert false : "Unexpected status for process " + getID() + ": " + mStatus;
			}
		}

		@Override
		public String getID() {
			// With no external ID, the slot number serves as the ID. getMonitor parses it back to
			// find the slot.
			return Strings.isNullOrEmpty(mProcessId) ? String.valueOf(mInternalId) : mProcessId;
		}

		public String getExternalID() {
			return mProcessId;
		}

		@Override
		public Optional<Progress> progress() {
			return Optional.<Progress>ofNullable(mProgress);
		}

		@Override
		public Optional<ProgressReporter> reporter() {
			return Optional.<ProgressReporter>ofNullable(mProgress);
		}

		@Override
		public ProcessInfo info() {
			return this;
		}
	}

	private static class AtomicProgress implements ProgressReporter {

		private final LongAdder mCurrent = new LongAdder();
		private final AtomicLong mMaxProgress = new AtomicLong(0L);
		private final AtomicReference<String> mStage = new AtomicReference<>();

		AtomicProgress() {
		}

		@Override
		public long maxProgress() {
			return mMaxProgress.get();
		}

		@Override
		public long current() {
			// sum() is not an atomic snapshot and may miss increments that happen during the read.
			return mCurrent.sum();
		}

		@Override
		public void increment(long delta) {
			mCurrent.add(delta);
		}

		@Override
		public void incrementMaxProgress(long theMaxProgress) {
			mMaxProgress.addAndGet(theMaxProgress);
		}

		@Override
		public void stop() {

		}

		@Override
		public String stage() {
			return mStage.get();
		}

		@Override
		public void stage(String stageName) {
			mStage.set(stageName);
		}
	}

	private class MonitorBuilderImpl implements MonitorBuilder {

		private final ProcessType mType;

		private String mDb;

		private String mUser = null;

		private String mExternalId = null;

		private boolean mIsGlobal = false;

		private CancelCheck mCheck = null;

		public MonitorBuilderImpl(ProcessType t) {
			mType = t;
		}

		@Override
		public MonitorBuilder db(String theDb) {
			mDb = theDb;
			return this;
		}

		@Override
		public MonitorBuilder user(String theUser) {
			mUser = theUser;
			return this;
		}

		@Override
		public MonitorBuilder externalId(String theExternalId) {
			mExternalId = theExternalId;
			return this;
		}

		@Override
		public MonitorBuilder global() {
			mIsGlobal = true;
			return this;
		}

		@Override
		public MonitorBuilder parent(CancelCheck parent) {
			mCheck = parent;

			if (parent instanceof Liveness) {
				// extract information from the parent, if not provided already
				CancelCheck aWrapped = ((Liveness) parent).wrapped();
				if (aWrapped instanceof ProcessMonitor) {
					ProcessInfo aInfo = ((ProcessMonitor) aWrapped).info();
					mDb = mDb == null ? aInfo.getDBName() : mDb;
					mUser = mUser == null ? aInfo.getUser() : mUser;
				} // the wrapped objects do not contain any information, but we certainly need to set the DB
				else if (aWrapped == Liveness.DUMMY || aWrapped == CancelCheck.DUMMY) {
					// Dummy parents carry no information, so the database defaults to "system".
					mDb = mDb == null ? "system" : mDb;
				}
				else if (mDb == null) {
					// Any other Liveness parent gives nothing to inherit, so the database must
					// already be set.
					throw new IllegalArgumentException("Need to specify at least the database");
				}
			}

			return this;
		}

		private String externalId() {
			// A global process without an explicit external ID gets one derived from its type,
			// database and user. Two such processes with the same values therefore collide as
			// duplicates.
			return (mIsGlobal && mExternalId == null) ? mType.internalId(mDb, mUser) : mExternalId;
		}

		@Override
		public ProcessMonitor build() {
			// The database is mandatory, either set directly or inherited through parent().
			Preconditions.checkNotNull(mDb);
			return createMonitor(mCheck, mType, externalId(), mDb, mUser);
		}
	}
}
