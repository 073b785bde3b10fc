package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;

import java.util.Optional;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Abstract implementation of a process
 */
public abstract class AbstractProcessInfo implements ProcessInfo {

	/**
	 * Type
	 */
	protected final ProcessType mType;

	/**
	 * Kernel ID where running
	 */
	private final String mKernelID;

	/**
	 * ID externally for the process
	 */
	protected final String mProcessId;

	/**
	 * DB the process is running against
	 */
	protected final String mDB;

	/**
	 * Username of the user who submitted the process
	 */
	protected final String mUser;

	/**
	 * When the process started
	 */
	protected final long mStartTime;

	/**
	 * The state of the process
	 */
	protected Status mStatus = Status.NOT_STARTED;

	/**
	 * Whether the process is managed
	 */
	protected final boolean mManaged;

	/**
	 * Create a new {@link AbstractProcessInfo}
	 */
	public AbstractProcessInfo(final ProcessType theType, final String theKernelID, final String theExternalID, final String theDB, final String theUser, final long theStartTime, final boolean theManaged) {
		mType = theType;
		mKernelID = theKernelID;
		mProcessId = theExternalID;
		mDB = theDB;
		mUser = theUser;
		mStartTime = theStartTime;
		mManaged = theManaged;
	}

	/**
	 * Return the ID of the kernel
	 */
	public String getKernelID() {
		return mKernelID;
	}

	/**
	 * The process ID
	 */
	public String getID() {
		return mProcessId;
	}

	/**
	 * Return the name of the DB the process is running against
	 */
	public String getDBName() {
		return mDB;
	}

	/**
	 * Return the user who created the process
	 */
	public String getUser() {
		return mUser;
	}

	/**
	 * Return the status of the process
	 */
	public Status getProcessStatus() {
		return mStatus;
	}

	/**
	 * Return the type of the process
	 */
	public ProcessType getType() {
		return mType;
	}

	/**
	 * Return the start time
	 */
	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Optionally support progress updates
	 */
	@Override
	public Optional<Progress> progress() {
		// No progress by default; subclasses that can report progress override this.
		return Optional.empty();
	}

	/**
	 * Return the length of time the process has been running
	 */
	public long getExecutionTime() {
		// Elapsed milliseconds against the current clock on every call, so the value keeps growing
		// whatever the status is; no end time is kept.
		return System.currentTimeMillis() - getStartTime();
	}

	@Override
	public int hashCode() {
		// Hashes on the ID alone, which stays consistent with equals because equal objects always
		// share an ID.
		return getID().hashCode();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof ProcessInfo)) {
			return false;
		}

		final ProcessInfo that = (ProcessInfo) obj;

		// Kernel ID, status and start time are not compared, so the same process seen from another
		// kernel or at another status is still equal. Any ProcessInfo implementation can match,
		// not only subclasses of this class.
		return Objects.equal(getID(), that.getID()) &&
		       Objects.equal(getUser(), that.getUser()) &&
		       Objects.equal(getDBName(), that.getDBName()) &&
		       Objects.equal(getType(), that.getType());
	}

	@Override
	public String toString() {
		// %7$ is used twice so the start millis print as both date (tF) and 12-hour time (tr); %8$
		// is the formatted elapsed time.
		return String.format("Process(%s, %s, %s, Kernel=%s, DB=%s, User=%s, Started=%7$tF %7$tr, Elapsed=%8$s)",
		              getType(),
		              getID(),
		              mStatus.toString(),
		              getKernelID(),
		              getDBName(),
		              getUser(),
		              getStartTime(),
		              DurationFormat.LONG.format(getExecutionTime()));
	}

	@Override
	public boolean isManaged() {
		return mManaged;
	}

}
