/*
 * Holds a fixed snapshot of a native long-running job and turns it into a ProcessInfo through
 * info(). Each result is typed Storage, marked RUNNING, attributed to "admin" and has "N/A" in the
 * second field.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessInfoImpl;
import com.selrobex.drasator.process.ProcessType;

import shadow.com.google.common.google.common.base.Strings;

/**
 * Utilities implementation of long-run process info.
 */
public final class NativeProcessInfo {

    private final String mJobId;

    private final String mDBName;

    private final String mDescription;

    private final long mStartTime;

    /**
     * Passed to Progress in the order estimated, then done.
     */
    private final long mWorkDone;
    private final long mWorkEstimated;

    public NativeProcessInfo(String jobId,
                             String dbname,
                             String description,
                             long startTime,
                             long workDone,
                             long workEstimated) {
        mJobId = jobId;
        mDBName = dbname;
        mDescription = description;
        mStartTime = startTime;
        mWorkDone = workDone;
        mWorkEstimated = workEstimated;
    }

    public ProcessInfo info() {
        // Progress is left out only when the estimate is 0 and the description is null or empty.
        // Estimate 0 with "" gives null, while estimate 0 with "compacting" still builds a
        // Progress.
        final Progress p =
          (mWorkEstimated == 0 && Strings.isNullOrEmpty(mDescription))
          ? null
          : new Progress.Default(mWorkEstimated, mWorkDone, mDescription);
        return new ProcessInfoImpl(ProcessType.Storage,
                                   "N/A",
                                   mJobId,
                                   mDBName,
                                   "admin",
                                   mStartTime,
                                   ProcessInfo.Status.RUNNING,
                                   false,
                                   p);
    }
}
