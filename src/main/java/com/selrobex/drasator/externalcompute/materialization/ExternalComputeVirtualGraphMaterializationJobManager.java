/*
 * Declares the two provider steps for materialization: createMaterializationJob takes a job config
 * and a flag for handling mappings as a string and returns resource info, then
 * runMaterializationJob starts a run from job info and returns run info.
 */
package com.selrobex.drasator.externalcompute.materialization;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeJobManager;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;

public interface ExternalComputeVirtualGraphMaterializationJobManager extends ExternalComputeJobManager {
    ExternalComputeResourceInfo createMaterializationJob(MaterializationJobConfig materializationJobConfig, boolean handleSMSAsStringForRemoteCompute) throws ExternalComputeException;

    ExternalComputeRunInfo runMaterializationJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException;
}
