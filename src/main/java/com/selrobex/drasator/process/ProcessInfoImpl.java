/*
 * Holds a fixed set of process values. The common values go to AbstractProcessInfo, while the
 * status and the progress are kept by this class.
 */
package com.selrobex.drasator.process;

import java.util.Optional;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.AbstractProcessInfo;

/**
 * A snapshot of the information about a process.
 */
public class ProcessInfoImpl extends AbstractProcessInfo {

	private final Progress mProgress;

	public ProcessInfoImpl(final ProcessType theType, final String theKernelID, final String theID, final String theDB, final String theUser,
	                       final long theStartTime, final Status theStatus, final boolean theManaged, final Progress theProgress) {
		super(theType, theKernelID, theID, theDB, theUser, theStartTime, theManaged);
		// mStatus is a field of the base class that this constructor sets directly, since it is
		// not passed to the super constructor.
		mStatus = theStatus;
		mProgress = theProgress;
	}

	@Override
	public Optional<Progress> progress() {
		// A null progress given to the constructor reads as a process that reports none.
		return Optional.ofNullable(mProgress);
	}
}
