/*
 * Spark entity-resolution job manager whose initialize accepts its arguments and returns. Every
 * other operation throws NotImplementedException with the same message, covering job creation and
 * runs, status polling, cancelling, upload, delete and cleanup. Callers can therefore initialize
 * it, but any later call fails at once.
 */
package com.selrobex.drasator.externalcompute.spark.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;

import org.apache.commons.lang3.NotImplementedException;

/**
 * ExternalCompute EntityResolution job manager for Spark.
 */
public class SparkEntityResolutionJobManager implements ExternalComputeEntityResolutionJobManager {

    /**
     * Neither argument is stored or checked, so initialization succeeds even with null details and
     * leaves no state behind.
     */
    @Override
    public void initialize(ExternalClusterDetails externalCusterDetails,
                           DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException  {

    }

    /**
     * NotImplementedException is unchecked, so it is not an ExternalComputeException and passes
     * through callers that catch only the declared exception.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo runInfo)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    /**
     * Throws before any polling, so pollingIntervalInSeconds is never read and the call does not
     * block.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(
            ExternalComputeRunInfo runInfo,
            int pollingIntervalInSeconds
    ) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    @Override
    public boolean doesFileExistsOnExternalCluster(String fileName)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    /**
     * Declares no checked exception, yet fails with the same unchecked exception as the other
     * operations.
     */
    @Override
    public ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo) {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    /**
     * Throws before looking at either path or the overwrite flag.
     */
    @Override
    public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnExternalComputeCluster, boolean overwrite) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    @Override
    public void deleteFile(String fileToBeDeleted) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    @Override
    public void cleanUp(ExternalComputeResourceInfo theExternalComputeInfo) throws ExternalComputeException{
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution");
    }

    /**
     * No ExternalComputeJobInfo is ever produced here, so runEntityResolutionJob below cannot be
     * reached with a job made by this class.
     */
    @Override
    public ExternalComputeJobInfo createEntityResolutionJob(Options entityResolutionOptions)
            throws ExternalComputeException{
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution"); }

    /**
     * Throws for any job info passed, including one built by another manager.
     */
    @Override
    public ExternalComputeRunInfo runEntityResolutionJob(ExternalComputeJobInfo externalComputeJobInfo)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for Entity Resolution"); }
}
