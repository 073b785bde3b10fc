/*
 * Materializes a virtual graph by running Spark jar tasks on Databricks, one task per mapping
 * parsed from the source virtual graph mappings. createMaterializationJob validates the config and
 * uploads the jar. It then has getDatabricksJobDefinitions serialize either a reusable job (run
 * false) or a one-time multi-task run (run true), and posts that to the jobs create or runs/submit
 * endpoint. In the one-time path, each task's mapping is uploaded to DBFS while the definition is
 * built. In the job path, mappings are kept as job properties and uploaded only when
 * runMaterializationJob triggers each job with run-now. Both paths go through
 * getTaskParamsAndUploadMappingFile and uploadContentToFile, which write to DBFS and point tasks
 * at the /dbfs view of the file.
 */
package com.selrobex.drasator.externalcompute.databricks.materialize;

import com.selrobex.drasator.externalcompute.DataSourceType;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.databricks.DatabricksComputeJobManager;
import com.selrobex.drasator.externalcompute.databricks.v20.dbfs.DatabricksFileContentUpload;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Job;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Run;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Task;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.run.JobRun;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Databricks Virtual graph materialization manager Databricks implementation of the External Compute Virtual Graph Materialization Job manager.
 */
public class DatabricksVirtualGraphMaterializationJobManager extends DatabricksComputeJobManager implements ExternalComputeVirtualGraphMaterializationJobManager {

    /**
     * Holds one serialized request body and the name to report for it. The mapping field is set
     * only for create-mode entries, where it becomes the job's mapping property.
     */
    private static class JobDefinition {
        String jobName;
        String jobDefinition;
        String mapping;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabricksVirtualGraphMaterializationJobManager.class);

    @Override
    public void initialize(final ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        super.initialize(externalCusterDetails, drasatorServerDetails);
    }

    /**
     * With run false the result is an ExternalComputeJobInfo with one entry per mapping. With run
     * true it is an ExternalComputeRunInfo with one entry for the single submitted run.
     */
    @Override
    public ExternalComputeResourceInfo createMaterializationJob(MaterializationJobConfig materializationJob, boolean run) throws ExternalComputeException {
        ExternalComputeMaterializationJobUtil.validateMaterializationJobDefinition(materializationJob);
        // Validation and mapping parsing happen before the jar upload.
        final List<String> mappings = ExternalComputeMaterializationJobUtil.parseMapping(materializationJob.getSourceVirtualGraphMappings());
        uploadJar(databricksProperties.getSparkJarPathToUploadFrom(), databricksProperties.getSparkJarUploadPath(), false);
        List<JobDefinition> jobDefinitionList =  getDatabricksJobDefinitions(materializationJob, run, mappings);
        try {
            final List<ExternalComputeJobInfo.ExternalComputeJob> externalComputeJobList = new ArrayList<>();
            final List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();
            // jobCreated lets only the first definition be posted. Later passes parse and reuse
            // that first response.
            boolean jobCreated = false;
            String response = "";
            for (JobDefinition jobDefinition : jobDefinitionList) {
                final String url;
                if(!run) {
                    url = baseURLForJobs + "create";
                }else{
                    url = baseURLForJobs + "runs/submit";
                }
                // In create mode every definition holds the same serialized job, so one create
                // call is made and each entry gets the same job_id but its own mapping. For
                // example, three mappings give three entries sharing one job_id. In run mode the
                // list holds a single definition.
                if (!jobCreated) {
                    response =  httpCallProvider.postCall(url, externalClusterDetails.getPassword(), jobDefinition.jobDefinition);
                }
                final JSONObject jsonObject = new JSONObject(response);
                jobCreated = true;
                if(!run) {
                    final ExternalComputeJobInfo.ExternalComputeJob aExternalComputeJob = new ExternalComputeJobInfo.
                            ExternalComputeJob(jobDefinition.jobName, jsonObject.getLong("job_id"), materializationJob);
                    // The mapping text travels as a job property, so each later run can upload its
                    // own mapping file.
                    aExternalComputeJob.addProperty("mapping",jobDefinition.mapping);
                    externalComputeJobList.add(aExternalComputeJob);
                    LOGGER.info(String.format("Created Virtual Graph Materialization Job:%s on Databricks cluster:%s", aExternalComputeJob.getJobName(), databricksProperties.getDatabricksCluster()));
                }else {
                    final Map<String, Object> runProperties = new HashMap<>();
                    // run_id is stored as a string under databricks_job_run_id, the same key that
                    // the run-now path uses.
                    runProperties.put("databricks_job_run_id",String.valueOf(jsonObject.get("run_id")));
                    final ExternalComputeRunInfo.ExternalComputeRun aExternalComputeRunInfo =
                            new ExternalComputeRunInfo.ExternalComputeRun(jobDefinition.jobName,runProperties);
                    LOGGER.info(String.format("Created and triggered Virtual Graph Materialization Job on Databricks cluster:%s. Run Id: %s", databricksProperties.getDatabricksCluster(),aExternalComputeRunInfo.getProperties().get("databricks_job_run_id")));
                    externalComputeRunList.add(aExternalComputeRunInfo);
                }
                }
            final ExternalComputeResourceInfo externalComputeResourceInfo;
            if(!run){
                externalComputeResourceInfo = new ExternalComputeJobInfo();
                ((ExternalComputeJobInfo)externalComputeResourceInfo).setExternalComputeJobList(externalComputeJobList);
            }else {
                externalComputeResourceInfo = new ExternalComputeRunInfo();
                ((ExternalComputeRunInfo)externalComputeResourceInfo).setExternalComputeRunList(externalComputeRunList);
            }
            return externalComputeResourceInfo;
        } catch (JSONException e) {
            LOGGER.error("Unable to create Virtual Graph Materialization Job for virtual graph:{} on Databricks Cluster:{}", materializationJob.getSourceVirtualGraphName(), databricksProperties.getDatabricksCluster());
           throw new ExternalComputeException(e);
        }
    }

    /**
     * Builds request bodies without sending them. With run true, every mapping becomes a task in
     * one Run, giving a single definition. With run false, one Job with one task is built from the
     * first mapping and then serialized once per mapping.
     */
    private List<JobDefinition> getDatabricksJobDefinitions(MaterializationJobConfig materializationJob, boolean run, List<String> mappings) throws ExternalComputeException {
        List<JobDefinition> jobDefinitionList = new ArrayList<>();
        int taskNumber = 0;
        String mainClassname;
        //for run/submit
        final String name  = getJobName("DrasatorMaterialization",materializationJob.getSourceVirtualGraphName());
        Run databricksRun = new Run();
        databricksRun.setTimeoutSeconds(databricksProperties.getJobTimeOut().intValue());
        databricksRun.setRunName(name);
        List<Task> databricksRunTaskList = new ArrayList<>();
        //for create job
        Job databricksJob = null;
        try {
            for (String mapping : mappings) {
                mainClassname = ExternalComputeMaterializationJobUtil.getMaterializationLoaderMainClassName(materializationJob.getSourceDataSourceType());
                // Task keys count from zero: with base name M they are M-0, M-1 and so on. In run
                // mode the key and number also name the mapping file, for example M-0-Run0.sms
                // under the default path.
                final String taskKey = String.format("%s-%d", name, taskNumber);
                final List<String> params;
                // Create mode puts the mapping text directly into the definition params. Run mode
                // uploads the mapping to DBFS now and passes its /dbfs path instead.
                if (!run) {
                    params =  Arrays.asList(ExternalComputeMaterializationJobUtil.buildMaterializationJobDefinitionParams(drasatorServerDetails, materializationJob.getSourceDataSourceType(),
                            materializationJob.getSourceDataSourceProperties(), mapping, materializationJob.getTargetDatabaseName(), materializationJob.getTargetNamedGraphName(), externalClusterDetails.getComputeProperties(), false));
                }else {
                    params = Arrays.asList(getTaskParamsAndUploadMappingFile(taskKey,taskNumber, materializationJob.getTargetDatabaseName(), materializationJob.getTargetNamedGraphName(),
                            mapping, materializationJob.getSourceDataSourceType(), materializationJob.getSourceDataSourceProperties()));
                }
                Task databricksTask = getDatabricksSparkJarTask(taskKey, mainClassname, params);
                if(run) {
                    databricksRunTaskList.add(databricksTask);
                    // each task needs its own key and mapping file
                    taskNumber++;
                }else {
                    // The job name is the base name, a literal 1, then the clock millis; for
                    // example M with clock 1234 gives M11234.
                    databricksJob = super.getDatabricksJob(String.format("%s%d%d", name, 1,System.currentTimeMillis()));
                    // Unless the user overrode max concurrent runs, it is set to the mapping count
                    // plus one, for example 4 for three mappings, so the per-mapping run-now calls
                    // can overlap.
                    if(!databricksProperties.getMaxCurrentOverriddenByUser() && mappings.size() > 0) {
                        databricksJob.setMaxConcurrentRuns(mappings.size() + 1);
                    }
                    // Double-brace initialization creates an anonymous ArrayList subclass that
                    // holds only this task.
                    databricksJob.setTaskList(new ArrayList<Task>() {
                        { add(databricksTask); }
                    });
                    // The loop stops after the first mapping, so the job's task carries only the
                    // first mapping's definition params. The other mappings reach the job only
                    // through run-now parameters.
                    break;
                }
            }
            if(!run) {
                // Every entry serializes the same job object and differs only in its mapping.
                for (String mapping : mappings) {
                    JobDefinition jobDefinition = new JobDefinition();
                    jobDefinition.jobName = databricksJob.getName();
                    jobDefinition.jobDefinition = objectMapper.writeValueAsString(databricksJob);
                    jobDefinition.mapping = mapping;
                    jobDefinitionList.add(jobDefinition);
                }
            }else {
                // All tasks go into one run, so a run-mode call submits once however many mappings
                // there are.
                databricksRun.setTaskList(databricksRunTaskList);
                JobDefinition jobDefinition = new JobDefinition();
                jobDefinition.jobName = databricksRun.getRunName();
                jobDefinition.jobDefinition = objectMapper.writeValueAsString(databricksRun);
                jobDefinitionList.add(jobDefinition);
            }
        } catch (JsonProcessingException e) {
            LOGGER.error("Unable to create Virtual Graph Materialization Job for virtual graph:{} on Databricks Cluster:{}",materializationJob.getSourceVirtualGraphName(),databricksProperties.getDatabricksCluster());
            throw new ExternalComputeException(e);
        }
        return jobDefinitionList;

    }

    /**
     * Triggers each job in order with run-now. runNumber starts at 1 and rises after each
     * successful trigger, so jobs sharing one name still get distinct mapping files, e.g.
     * J-Run1.sms then J-Run2.sms. An entry without details throws, leaving earlier runs triggered
     * but not returned.
     */
    @Override
    public ExternalComputeRunInfo runMaterializationJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException {
        final ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();
        final List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();
        int runNumber = 1;
        for (ExternalComputeJobInfo.ExternalComputeJob externalComputeJob : externalComputeJobInfo.getExternalComputeJobList()) {
            // The details are cast to MaterializationJobConfig, so any other details type fails
            // here with ClassCastException.
            final MaterializationJobConfig materializationJob = (MaterializationJobConfig) externalComputeJob.getExternalComputeJobDetails();
            if (materializationJob != null) {
                final JobRun jobRun = new JobRun();
                jobRun.setJobID(externalComputeJob.getJobId());
                final String url = baseURLForJobs + "run-now";
                // The mapping file is uploaded before the request body is built, so it exists on
                // DBFS when the run is triggered.
                String[] params = getTaskParamsAndUploadMappingFile(externalComputeJob.getJobName(), runNumber, materializationJob.getTargetDatabaseName(), materializationJob.getTargetNamedGraphName(), externalComputeJob.getProperty("mapping"), materializationJob.getSourceDataSourceType(), materializationJob.getSourceDataSourceProperties());
                jobRun.setJarParams(Arrays.asList(params));
                try {
                    final String body = objectMapper.writeValueAsString(jobRun);
                    final String response = httpCallProvider.postCall(url, externalClusterDetails.getPassword(), body);
                    final JSONObject jsonObject = new JSONObject(response);
                    final Map<String, Object> runProperties = new HashMap<>();
                    runProperties.put("databricks_job_run_id", String.valueOf(jsonObject.get("run_id")));
                    final ExternalComputeRunInfo.ExternalComputeRun externalComputeRun =
                            new ExternalComputeRunInfo.ExternalComputeRun(String.format("Run-%s",externalComputeJob.getJobName()),runProperties);
                    externalComputeRun.setExternalComputeJob(externalComputeJob);
                    externalComputeRunList.add(externalComputeRun);
                    LOGGER.info(String.format("Triggered Virtual Graph materialization job on Databricks cluster:%s. Job Name: %s. Run Id %s", databricksProperties.getDatabricksCluster(), externalComputeJob.getJobName(), externalComputeRun.getProperties().get("databricks_job_run_id")));
                    runNumber++;
                } catch (JsonProcessingException | JSONException theE) {
                    // Serialization and parsing failures propagate as an unchecked
                    // RuntimeException, not as ExternalComputeException.
                    throw new RuntimeException(theE);
                }
            } else {
                LOGGER.error("No job definition details found in run request, cant trigger the external materialization job on Databricks");
                throw new ExternalComputeException("No job definition details found in run request, cant trigger the external materialization job on Databricks");
            }
        }
        externalComputeRunInfo.setExternalComputeRunList(externalComputeRunList);
        return externalComputeRunInfo;
    }

    /**
     * Content is sent base64-encoded to the DBFS put endpoint, with getBytes using the platform
     * default charset. Overwrite true lets a later upload to the same path replace the file. The
     * HTTP response is not read.
     */
    private void uploadContentToFile(String mappingFile, String mappingContent) throws ExternalComputeException {
        DatabricksFileContentUpload aDatabricksFileContentUpload = new DatabricksFileContentUpload();
        aDatabricksFileContentUpload.setPath(mappingFile);
        aDatabricksFileContentUpload.setContents(Base64.getEncoder().encodeToString(mappingContent.getBytes()));
        aDatabricksFileContentUpload.setOverwrite(true);
        try {
            final String content = objectMapper.writeValueAsString(aDatabricksFileContentUpload);
            final String url = baseUrlForDBFS + "put";
            httpCallProvider.postCall(url, externalClusterDetails.getPassword(), content);
        } catch (JsonProcessingException theE) {
            throw new RuntimeException(theE);
        }
    }

        /*
        upload the mapping to the configured DBFS path, or to /FileStore/drasator/<JOB_NAME>-Run<N>.sms,
        and build the run params referring to it through /dbfs
         */

    private String[] getTaskParamsAndUploadMappingFile(String jobName, int runNumber, String databaseName, String namedGraphName, String mappingContent, DataSourceType dataSourceType, Properties dataSourceProperties) throws ExternalComputeException {
        final String mappingFileUploadPath;
        // A configured prefix is joined without a separator, so it needs its own trailing slash.
        // Example: prefix /tmp/maps/, job J, run 2 gives /tmp/maps/J-Run2.sms. The default path
        // also carries runNumber, so each run of one job name gets its own file.
        if (databricksProperties != null && databricksProperties.getMappingFileUploadPath() != null && !databricksProperties.getMappingFileUploadPath().isEmpty()) {
            mappingFileUploadPath = String.format("%s%s-Run%d%s", databricksProperties.getMappingFileUploadPath(), jobName, runNumber, ".sms");
        } else {
            mappingFileUploadPath = String.format("%s%s-Run%d%s", "/FileStore/drasator/", jobName, runNumber, ".sms");
        }
        // The upload uses the bare DBFS path while tasks read through the /dbfs prefix. For
        // example, /FileStore/drasator/J-Run1.sms is read at /dbfs/FileStore/drasator/J-Run1.sms.
        final String mappingFileReferPath = "/dbfs" + mappingFileUploadPath;
        // The upload comes first, so returned params refer to a file that has already been
        // written.
        uploadContentToFile(mappingFileUploadPath, mappingContent);
        // These are the run form of the params, carrying the file path in place of the mapping
        // text.
        return ExternalComputeMaterializationJobUtil.buildMaterializationJobRunParams(drasatorServerDetails, dataSourceType,
                dataSourceProperties, mappingFileReferPath, databaseName, namedGraphName, externalClusterDetails.getComputeProperties(), false);
    }
}
