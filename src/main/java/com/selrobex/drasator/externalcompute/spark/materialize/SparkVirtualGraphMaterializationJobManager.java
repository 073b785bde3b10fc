/*
 * Spark job manager for virtual graph materialization. initialize records the external cluster
 * details and server details in two fields. Every other operation throws NotImplementedException
 * with the same message: creating, running, polling, cancelling, uploading, deleting and cleaning
 * up. Because that exception is unchecked, these failures escape callers that only catch the
 * declared ExternalComputeException.
 */
package com.selrobex.drasator.externalcompute.spark.materialize;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;

import org.apache.commons.lang3.NotImplementedException;

public class SparkVirtualGraphMaterializationJobManager implements ExternalComputeVirtualGraphMaterializationJobManager {

    private ExternalClusterDetails externalClusterDetails;

    private DrasatorServerDetails drasatorServerDetails;

    /**
     * The parameter spelled externalCusterDetails feeds the externalClusterDetails field. Both
     * references are stored as given, without null checks, and a repeat call overwrites them.
     */
    @Override
    public void initialize(ExternalClusterDetails externalCusterDetails,
                           DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        this.drasatorServerDetails = drasatorServerDetails;
        this.externalClusterDetails = externalCusterDetails;
    }

    /**
     * Throws whether or not run is true, so neither a job nor a run is started and no resource
     * info is returned.
     */
    @Override
    public ExternalComputeResourceInfo createMaterializationJob(
            MaterializationJobConfig theMaterializationJobConfig,
            boolean run)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * No job info can come from createMaterializationJob here, since it always throws, and this
     * method throws for any input as well.
     */
    @Override
    public ExternalComputeRunInfo runMaterializationJob(ExternalComputeJobInfo externalComputeJobInfo)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * Throws even when given resource info, so nothing is released through this manager.
     */
    @Override
    public void cleanUp(ExternalComputeResourceInfo theExternalComputeInfo)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * The parameter named jobId is an ExternalComputeRunInfo, not an id string, and it is never
     * read.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo jobId)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * Fails immediately without polling, so pollingIntervalInSeconds has no effect.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(
            ExternalComputeRunInfo runInfo, int pollingIntervalInSeconds)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public boolean doesFileExistsOnExternalCluster(String fileName)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * Declares no checked exception but still throws the unchecked NotImplementedException.
     */
    @Override
    public ExternalComputeStatus cancelExternalComputeJobRun(
            ExternalComputeRunInfo externalComputeRunInfo) {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * Neither path nor the overwrite flag is examined before the throw.
     */
    @Override
    public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnExternalComputeCluster, boolean overwrite)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public void deleteFile(String fileToBeDeleted)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }


}
