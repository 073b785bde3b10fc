/*
 * Quartz job that, unless interrupted, deletes the auto-created users by calling
 * deleteAutoCreatedUsers on an ApiTokenRealm while running as superuser. The Kernel and the realm
 * are read from the job's data map under the keys "kernel" and "token.realm", so whoever schedules
 * the job must put both there, and a missing entry fails the run with a JobExecutionException.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job that deletes the auto-created users through the {@link ApiTokenRealm}.
 */
@DisallowConcurrentExecution
public class JwtAutoCreatedUserCleaner implements InterruptableJob {

    /**
     * Set by interrupt() and read only once, before the deletion starts, so an interrupt that
     * arrives during deleteAutoCreatedUsers does not stop that call.
     */
    private final AtomicBoolean mInterrupted = new AtomicBoolean(false);

    @Override
    public void interrupt() {
        mInterrupted.set(true);
    }

    @Override
    public void execute(final JobExecutionContext theContext) throws JobExecutionException {

        // obtain all data from the job map
        final JobDataMap jobDataMap = theContext.getJobDetail().getJobDataMap();

        final Kernel kernel = (Kernel) jobDataMap.get("kernel");
        if (kernel == null) {
            throw new JobExecutionException("Cannot execute the auto-created user delete job with a null Kernel.");
        }

        final ApiTokenRealm apiTokenRealm = (ApiTokenRealm) jobDataMap.get("token.realm");
        if (apiTokenRealm == null) {
            throw new JobExecutionException("Cannot execute the auto-created user delete job with a null ApiTokenRealm.");
        }

        try {
            // superuser permissions are needed to change system state
            if (!mInterrupted.get()) {
                ShiroUtils.executeAsSuperUser(kernel.getSecurityManager(), apiTokenRealm::deleteAutoCreatedUsers);
            }
        }
        catch (DrasatorSecurityException e) {
            // Security failures reach Quartz as a JobExecutionException that wraps the original
            // exception.
            throw new JobExecutionException(e);
        }
    }
}
