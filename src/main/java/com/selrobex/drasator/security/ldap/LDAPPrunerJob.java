/*
 * Quartz job that refreshes an LDAPRealm taken from its job data under the key "ldap.realm";
 * @DisallowConcurrentExecution stops Quartz running two executions of the same job detail at once.
 */
package com.selrobex.drasator.security.ldap;

import com.selrobex.drasator.security.DrasatorSecurityException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job for refreshing the LDAP realm stored in the job data.
 */
@DisallowConcurrentExecution
public class LDAPPrunerJob implements InterruptableJob {

    private final AtomicBoolean mInterrupted = new AtomicBoolean(false);

    @Override
    public void interrupt() {
        mInterrupted.set(true);
    }

    @Override
    public void execute(final JobExecutionContext theContext) throws JobExecutionException {
        final JobDataMap jobDataMap = theContext.getJobDetail().getJobDataMap();
        
        // A value of another type here fails with ClassCastException; a missing one fails the run
        // with JobExecutionException below.
        final LDAPRealm ldapRealm = (LDAPRealm) jobDataMap.get("ldap.realm");
        if (ldapRealm == null) {
            throw new JobExecutionException("Cannot execute this job with a null LDAPRealm.");
        }

        try {
            // The interrupt flag is checked only before starting, so an interrupt that arrives
            // during refresh does not stop it.
            if (!mInterrupted.get()) {
                ldapRealm.refresh();
            }
        } catch (DrasatorSecurityException e) {
            throw new JobExecutionException(e);
        }
    }
}
