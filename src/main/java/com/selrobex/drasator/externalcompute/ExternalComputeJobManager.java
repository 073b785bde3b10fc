package com.selrobex.drasator.externalcompute;

import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;

/**
 * This interface defines contract to manage the lifecycle of the External Compute Job.
 */
public interface ExternalComputeJobManager {

    /**
     * returns the name of the job
     * @param params job names
     * @return Name of the job
     */
    public default String getJobName(String... params) {

        // Parts are joined with "-". Passing an explicit null array instead of no arguments throws
        // NullPointerException on params.length.
        StringBuilder jobName = new StringBuilder();

        for (int index = 0; index < params.length; index++) {

            jobName.append(params[index]);

            // The last part gets no trailing separator. For example, ("er", "db", "7") gives
            // "er-db-7", no arguments give "", and a null part becomes "null".
            if (index == (params.length - 1)) {
                break;
            }
            jobName.append("-");
        }
         return jobName.toString();
    }

    /**
     * Initialize the given Job Manager with default creds and cluster details
     * @param externalClusterDetails
     */
    public void initialize(final ExternalClusterDetails externalClusterDetails, final DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException;


    /**
     * give status of the given Job Manager
     * @param externalComputeRunInfo
     * @return ExternalComputeStatus instance
     */
    public ExternalComputeStatus getExternalComputeJobRunStatus(final ExternalComputeRunInfo externalComputeRunInfo)
            throws ExternalComputeException;

    /**
     * get the status of the job run in blocking manner
     * @param externalComputeRunInfo
     * @param timeInSeconds
     * @return
     * @throws ExternalComputeException
     */
    public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(final ExternalComputeRunInfo externalComputeRunInfo, final int timeInSeconds)
            throws ExternalComputeException;

    /**
     * returns true in case of file exists in the given directory otherwise returns false
     * @param dirPath
     * @return true in case of file exists otherwise false
     */
    public boolean doesFileExistsOnExternalCluster(final String dirPath) throws ExternalComputeException;

    /**
     * Cancel the running external compute job
     * @param externalComputeRunInfo
     * @return
     */
    public ExternalComputeStatus cancelExternalComputeJobRun(final ExternalComputeRunInfo externalComputeRunInfo);

    /**
     * Method upload the given jar
     * @param sourceJarLocalFileLocation
     * @param targetFileLocation
     * @param overwriteIfExists
     */
    public void uploadJar(final String sourceJarLocalFileLocation,
                          final String targetFileLocation,
                          final boolean overwriteIfExists) throws ExternalComputeException;

    /**
     * Deletes the given jar file
     * @param filePath
     * @throws ExternalComputeException
     */
    public void deleteFile(final String filePath) throws ExternalComputeException;

    /**
     * Clean up the resources after the job run
     * @param externalComputeResourceInfo
     */
    public void cleanUp(final ExternalComputeResourceInfo externalComputeResourceInfo) throws ExternalComputeException;
}
