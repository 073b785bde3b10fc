/*
 * Declares the entity resolution job manager: a job is created from options first, and the job
 * info it returns is what the run step takes.
 */
package com.selrobex.drasator.externalcompute.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeJobManager;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;

public interface ExternalComputeEntityResolutionJobManager extends ExternalComputeJobManager {

    ExternalComputeResourceInfo createEntityResolutionJob(final Options options) throws ExternalComputeException;

    /**
     * Starts runs for the jobs described in the job info returned by createEntityResolutionJob.
     */
    ExternalComputeRunInfo runEntityResolutionJob(final ExternalComputeJobInfo entityResolutionJob) throws ExternalComputeException;
}
