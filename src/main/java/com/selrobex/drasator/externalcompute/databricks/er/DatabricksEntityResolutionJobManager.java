/*
 * Creates and triggers unsupervised entity resolution jobs on Databricks through its Jobs REST
 * endpoints. It reuses the HTTP client, JSON mapper, base URLs and credentials inherited from
 * DatabricksComputeJobManager. createEntityResolutionJob uploads the Spark jar, builds a
 * single-task job whose jar task runs the ER main class, posts it to the create endpoint and wraps
 * the returned job_id with the original options. runEntityResolutionJob takes that result and
 * posts a run-now request for each job in it, rebuilding run parameters from the stored options
 * and collecting each returned run_id. Create must therefore come before run, and each run depends
 * on the options carried inside its job.
 */
package com.selrobex.drasator.externalcompute.databricks.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.EntityResolutionOptions;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.databricks.DatabricksComputeJobManager;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Job;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Task;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.run.JobRun;
import com.selrobex.drasator.externalcompute.er.ExternalComputeERJobUtil;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * External Compute ER Job Manager implementation of Databricks cluster solution, implementing the {@link ExternalComputeEntityResolutionJobManager}
 * APIs to create an entity resolution job, custom compute job deployed by drasator as a jar,
 * and trigger the created ER job on the cluster.
 *
 */
public class DatabricksEntityResolutionJobManager extends DatabricksComputeJobManager implements ExternalComputeEntityResolutionJobManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabricksEntityResolutionJobManager.class);

    /**
     * The jar is uploaded before the provider-type check, so a request rejected below has still
     * uploaded it. On success the result is an ExternalComputeJobInfo holding exactly one job.
     */
    @Override
    public ExternalComputeResourceInfo createEntityResolutionJob(final Options entityResolutionOptions) throws ExternalComputeException {
        //1. Upload the JAR
        super.uploadJar(databricksProperties.getSparkJarPathToUploadFrom(), databricksProperties.getSparkJarUploadPath(), false);
        final String url = baseURLForJobs + "create";
        final List<Task> databricksRunTaskList = new ArrayList<>();
        // The value from getJobName serves as the task key below and, with a timestamp added, as
        // the Databricks job name.
        final String jobName = getJobName(entityResolutionOptions.get(EntityResolutionOptions.NAME), entityResolutionOptions.get(EntityResolutionOptions.ER_DATABASE_NAME));
        // The millisecond clock digits are appended with no separator. For example, base name
        // erJob with clock 1234 gives erJob1234, so repeated creates get distinct names unless
        // they fall in the same millisecond.
        final Job databricksJob = super.getDatabricksJob(String.format("%s%d", jobName, System.currentTimeMillis()));

        // A missing provider type passes and is treated as unsupervised. Any present value other
        // than the UNSUPERVISED string is rejected before a job is built.
        if (entityResolutionOptions.contains(EntityResolutionOptions.ER_PROVIDER_TYPE) &&
                !entityResolutionOptions.get(EntityResolutionOptions.ER_PROVIDER_TYPE).equals(EntityResolutionType.UNSUPERVISED.toString())) {
            LOGGER.error("Unsupported ER Provider type");
            throw new ExternalComputeException("Unsupported ER Provider type");
        }
        try {
            // The task always uses the unsupervised main class, and its definition parameters are
            // built from the server details plus the full options.
            final Task aTask = super.getDatabricksSparkJarTask(jobName, ExternalComputeERJobUtil.getERMainClassName(EntityResolutionType.UNSUPERVISED),
                    Arrays.asList(ExternalComputeERJobUtil.buildERJobDefinitionParams(drasatorServerDetails, entityResolutionOptions)));
            databricksRunTaskList.add(aTask);
            databricksJob.setTaskList(databricksRunTaskList);
            final List<ExternalComputeJobInfo.ExternalComputeJob> externalComputeJobList = new ArrayList<>();

            // The serialized Job is the create request body, and the cluster details' password is
            // handed to postCall with it.
            final String erDatabricksJobDefinition = objectMapper.writeValueAsString(databricksJob);
            final String response = httpCallProvider.postCall(url, externalClusterDetails.getPassword(), erDatabricksJobDefinition);
            // job_id is read as a long. A response without it raises JSONException, which the
            // catch below turns into ExternalComputeException.
            final JSONObject jsonObject = new JSONObject(response);
            // The options are stored inside the job so that runEntityResolutionJob can later
            // rebuild the run parameters from them.
            final ExternalComputeJobInfo.ExternalComputeJob aExternalComputeJob = new ExternalComputeJobInfo.
                    ExternalComputeJob(databricksJob.getName(), jsonObject.getLong("job_id"), entityResolutionOptions);
            externalComputeJobList.add(aExternalComputeJob);
            LOGGER.info(String.format("Created entity resolution Job:%s on Databricks cluster:%s", aExternalComputeJob.getJobName(),
                    databricksProperties.getDatabricksCluster()));
            final ExternalComputeJobInfo externalComputeJobInfo = new ExternalComputeJobInfo();
            externalComputeJobInfo.setExternalComputeJobList(externalComputeJobList);
            return externalComputeJobInfo;
        } catch (JsonProcessingException | JSONException | UnsupportedEncodingException theE) {
            // Serialization, JSON parsing and encoding failures are logged against the target
            // named graph and rethrown as ExternalComputeException.
            LOGGER.error("Unable to create ER Job for graph:{} on Databricks Cluster:{}",
                    entityResolutionOptions.get(EntityResolutionOptions.ER_TARGET_NAMED_GRAPH), databricksProperties.getDatabricksCluster());
            throw new ExternalComputeException(theE);
        }
    }

    /**
     * An empty job list yields a run info with an empty list and makes no HTTP calls. Jobs are
     * triggered in list order, and a failure ends the call, so runs already started for earlier
     * jobs are not returned.
     */
    @Override
    public ExternalComputeRunInfo runEntityResolutionJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException {
        final ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();

        final List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();
        for (ExternalComputeJobInfo.ExternalComputeJob externalComputeJob : externalComputeJobInfo.getExternalComputeJobList()) {
            final Options erJobOptions = externalComputeJob.getJobOptions();
            // Options are required because the run's jar parameters are built from them, not from
            // the job definition held on Databricks.
            if (erJobOptions != null) {
                final JobRun jobRun = new JobRun();
                jobRun.setJobID(externalComputeJob.getJobId());
                final String url = baseURLForJobs + "run-now";
                try {
                    // Run parameters come from the same server details and stored options, and are
                    // sent together with the job id.
                    jobRun.setJarParams(Arrays.asList(ExternalComputeERJobUtil.buildERJobRunParams(drasatorServerDetails, externalComputeJob.getJobOptions())));
                    final String body = objectMapper.writeValueAsString(jobRun);
                    final String response = httpCallProvider.postCall(url, externalClusterDetails.getPassword(), body);
                    final JSONObject jsonObject = new JSONObject(response);
                    final Map<String, Object> runProperties = new HashMap<>();
                    // run_id is stored as a string under databricks_job_run_id, whatever its JSON
                    // type.
                    runProperties.put("databricks_job_run_id", String.valueOf(jsonObject.get("run_id")));
                    final ExternalComputeRunInfo.ExternalComputeRun externalComputeRun =
                            new ExternalComputeRunInfo.ExternalComputeRun(String.format("Run-%s", externalComputeJob.getJobName()), runProperties);
                    externalComputeRun.setExternalComputeJob(externalComputeJob);
                    externalComputeRunList.add(externalComputeRun);
                    LOGGER.info(String.format("Triggered ER job on Databricks cluster:%s. Job Name: %s. Run Id %s",
                            databricksProperties.getDatabricksCluster(), externalComputeJob.getJobName(),
                            externalComputeRun.getProperties().get("databricks_job_run_id")));
                } catch (JsonProcessingException | JSONException | UnsupportedEncodingException theE) {

                    // Failures in this block propagate as an unchecked RuntimeException wrapping
                    // the cause, not as ExternalComputeException.
                    throw new RuntimeException(theE);
                }

            }else {
                final String message = "No job definition details found in run request, cannot trigger the ER job on Databricks";
                LOGGER.error(message);
                throw new ExternalComputeException(message);
            }
        }
        externalComputeRunInfo.setExternalComputeRunList(externalComputeRunList);
        return externalComputeRunInfo;
    }
}
