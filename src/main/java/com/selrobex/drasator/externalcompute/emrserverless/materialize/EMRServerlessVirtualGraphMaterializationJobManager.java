/*
 * Turns a virtual graph materialization config into EMR Serverless Spark job runs in two steps.
 * createMaterializationJob splits the config's mappings, builds one JSON job-run request per
 * mapping and returns them as job entries without contacting the service. runMaterializationJob
 * later takes those entries and posts each stored request to the application's jobruns endpoint
 * with signed headers. The two steps share only the job entries, which carry the serialized
 * request under job.definition and the encoded mapping under mapping. Connection settings, the
 * HTTP client and the JSON mapper come from inherited fields.
 */
package com.selrobex.drasator.externalcompute.emrserverless.materialize;

import com.selrobex.drasator.externalcompute.DataSourceType;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.emrserverless.EMRServerlessComputeJobManager;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.JobDriver;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.JobRunRequest;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.SparkSubmit;
import com.selrobex.drasator.externalcompute.emrserverless.job.response.StartJobRunResponse;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.platform.aws.AWSSignatureGenerator;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo.ExternalComputeJob;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo.ExternalComputeRun;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRServerlessVirtualGraphMaterializationJobManager extends EMRServerlessComputeJobManager implements ExternalComputeVirtualGraphMaterializationJobManager {

    /**
     * Property key under which each job entry carries its serialized JobRunRequest;
     * runMaterializationJob reads it back with the same key.
     */
    private String JOB_DEFINITION_PARAM = "job.definition";

    /**
     * Per-mapping result of getEMRServerlessJobDefinitions: the generated job name, the request as
     * JSON, and the URL-encoded mapping.
     */
    private static class JobDefinition {
        String jobName;
        String jobDefinition;
        String mapping;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(EMRServerlessVirtualGraphMaterializationJobManager.class);

    @Override
    public void initialize(final ExternalClusterDetails externalCusterDetails,
                           final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        super.initialize(externalCusterDetails,drasatorServerDetails);
    }

    /**
     * Builds job entries only; nothing is submitted here. Each entry gets id -1 and the source
     * config as its details, which runMaterializationJob requires to be non-null. A config whose
     * mappings parse to two strings yields two entries. JSON and encoding failures are logged and
     * rethrown as ExternalComputeException.
     */
    @Override
    public ExternalComputeResourceInfo createMaterializationJob(final MaterializationJobConfig materializationJob, final boolean run) throws ExternalComputeException {
        ExternalComputeMaterializationJobUtil.validateMaterializationJobDefinition(materializationJob);
        ExternalComputeJobInfo externalComputeResourceInfo = new ExternalComputeJobInfo();
        List<String> mappings = ExternalComputeMaterializationJobUtil.parseMapping(materializationJob.getSourceVirtualGraphMappings());
        try {
            List<JobDefinition> jobDefinitionList = getEMRServerlessJobDefinitions(materializationJob, mappings);
            List<ExternalComputeJob> externalComputeJobList = new ArrayList<>();
            for (JobDefinition jobDefinition : jobDefinitionList) {
                ExternalComputeJob aExternalComputeJob = new ExternalComputeJobInfo.ExternalComputeJob(jobDefinition.jobName, -1L, materializationJob);
                aExternalComputeJob.addProperty("mapping", jobDefinition.mapping);
                aExternalComputeJob.addProperty(JOB_DEFINITION_PARAM, jobDefinition.jobDefinition);
                externalComputeJobList.add(aExternalComputeJob);
                LOGGER.info(String.format("Created Virtual Graph Materialization Job:%s on EMR account and Serverless application:%s-%s", aExternalComputeJob.getJobName(),
                        emrServerlessProperties.getAccountId(), emrServerlessProperties.getApplicationId()));
            }
            externalComputeResourceInfo.setExternalComputeJobList(externalComputeJobList);
            return externalComputeResourceInfo;
        } catch (JsonProcessingException | UnsupportedEncodingException e) {
            LOGGER.error(String.format("Unable to create Virtual Graph Materialization Job for virtual graph:%s on EMR account and Serverless application:%s-%s", materializationJob.getSourceVirtualGraphName(),
                    emrServerlessProperties.getAccountId(), emrServerlessProperties.getApplicationId()));
            throw new ExternalComputeException(e);
        }
    }

    /**
     * Builds one JobRunRequest per mapping, in mapping order. jobNumber starts at 0 and is
     * post-incremented, so three mappings give name suffixes 0, 1 and 2, keeping names distinct
     * within one call.
     */
    private List<JobDefinition> getEMRServerlessJobDefinitions(MaterializationJobConfig materializationJob, List<String> mappings) throws JsonProcessingException, UnsupportedEncodingException, ExternalComputeException {
        List<JobDefinition> emrServerlessJobDefinitions = new ArrayList<>();
        int jobNumber = 0;
        for(String mapping : mappings) {
            // URL-encode the mapping before passing it as a job argument
            mapping = URLEncoder.encode(mapping, StandardCharsets.UTF_8.toString());
            JobRunRequest emrServerlessJob = new JobRunRequest();
            String name = getJobName("DrasatorMaterialization", materializationJob.getSourceVirtualGraphName(), String.valueOf(jobNumber++));
            emrServerlessJob.setName(name);
            // A fresh random client token per request; because it is serialized into the stored
            // JSON, every later post of this definition sends the same token.
            emrServerlessJob.setClientToken(UUID.randomUUID().toString());
            emrServerlessJob.setExecutionRoleArn(emrServerlessProperties.getExecutionRoleArn());
            emrServerlessJob.setJobDriver(createJobDriver(materializationJob, mapping));
            emrServerlessJob.setExecutionTimeoutMinutes(emrServerlessProperties.getExecutionTimeoutMinutes());
            JobDefinition jobDefinition = new JobDefinition();
            jobDefinition.jobName = name;
            // The request is frozen as JSON here and runMaterializationJob posts this exact
            // string, so later changes to the timeout, role or jar path do not reach jobs already
            // created.
            jobDefinition.jobDefinition = objectMapper.writeValueAsString(emrServerlessJob);
            // Stores the URL-encoded form, not the original mapping text.
            jobDefinition.mapping = mapping;
            emrServerlessJobDefinitions.add(jobDefinition);
        }
        return emrServerlessJobDefinitions;
    }

    /**
     * Builds the Spark submission: the jar at the configured path is the entry point, the loader
     * main class for the source type goes into the submit parameters, and the task parameters
     * become the entry-point arguments.
     */
    private JobDriver createJobDriver(MaterializationJobConfig materializationJob, String mapping) throws ExternalComputeException {
        String mainClassname = ExternalComputeMaterializationJobUtil.getMaterializationLoaderMainClassName(materializationJob.getSourceDataSourceType());
        // Copies the source properties so the csv.location rewrite below changes only this copy,
        // not the config's own map.
        Properties sourceDataSourceProperties = new Properties();
        sourceDataSourceProperties.putAll(materializationJob.getSourceDataSourceProperties());
        if(sourceDataSourceProperties.containsKey("csv.location")) {
            String csvLocation = (String) sourceDataSourceProperties.get("csv.location");
            csvLocation = "s3a:/" + csvLocation;
            sourceDataSourceProperties.put("csv.location", csvLocation);
        }
        List<String> entryPointArguments = Arrays.asList(getTaskParams(materializationJob.getTargetDatabaseName(),
                materializationJob.getTargetNamedGraphName(),
                mapping,
                materializationJob.getSourceDataSourceType(),
                sourceDataSourceProperties));

        JobDriver jobDriver = new JobDriver();
        SparkSubmit sparkSubmit = new SparkSubmit();
        sparkSubmit.setEntryPoint(emrServerlessProperties.getSparkJarFilePath());
        sparkSubmit.setEntryPointArguments(entryPointArguments);

        String sparkSubmitParameters =  getSparkSubmitParameters(mainClassname);
        sparkSubmit.setSparkSubmitParameters(sparkSubmitParameters);
        jobDriver.setSparkSubmit(sparkSubmit);
        return jobDriver;
    }

    /**
     * Forwards to the shared materialization parameter builder, adding the server details and the
     * cluster's compute properties; the final argument is always true here.
     */
    private String[] getTaskParams(String databaseName, String namedGraphName, String mapping, DataSourceType dataSourceType, Properties dataSourceProperties) throws ExternalComputeException {
        return ExternalComputeMaterializationJobUtil.buildMaterializationJobRunParams(  drasatorServerDetails,
                dataSourceType,
                dataSourceProperties,
                mapping,
                databaseName,
                namedGraphName,
                externalClusterDetails.getComputeProperties(),
                true);
    }

    /**
     * Posts each job entry's stored request in list order and collects one run per entry, named
     * Run- plus the job name, with the parsed start response under emr_serverless_job_response.
     */
    @Override
    public ExternalComputeRunInfo runMaterializationJob(ExternalComputeJobInfo externalComputeJobInfo)
            throws ExternalComputeException {
        ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();
        List<ExternalComputeRun> externalComputeRunList = new ArrayList<>();
        int runNumber = 1;
        for(ExternalComputeJob externalComputeJob : externalComputeJobInfo.getExternalComputeJobList()) {
            MaterializationJobConfig materializationJob = (MaterializationJobConfig) externalComputeJob.getExternalComputeJobDetails();
            String jobDefinitionAsString = externalComputeJob.getProperty(JOB_DEFINITION_PARAM);
            // Only the job details are checked for null here, not the stored definition string.
            if(materializationJob != null) {
                try {
                    String url = baseUrlForApplications + "/jobruns";
                    // The headers are signed over the same body string that is posted next, so the
                    // two must stay identical or the signature will not match.
                    Map<String, String> httpMessageHeaders = AWSSignatureGenerator.getHTTPMessageHeaders("POST", new URL(url), emrServerlessProperties.getRegion(),
                            emrServerlessProperties.getAccessKey(), emrServerlessProperties.getSecretKey(),
                            emrServerlessProperties.getSessionToken(), jobDefinitionAsString);
                    String response = httpCallProvider.postCall(url, jobDefinitionAsString, httpMessageHeaders);
                    StartJobRunResponse jobRunResponse = objectMapper.readValue(response, StartJobRunResponse.class);
                    Map<String, Object> runProperties = new HashMap<>();
                    runProperties.put("emr_serverless_job_response", jobRunResponse);
                    ExternalComputeRun externalComputeRun = new ExternalComputeRun(String.format("Run-%s", externalComputeJob.getJobName()), runProperties);
                    externalComputeRun.setExternalComputeJob(externalComputeJob);
                    externalComputeRunList.add(externalComputeRun);
                    LOGGER.info(String.format("Triggered Virtual Graph materialization job on EMR account: %s and Serverless application:%s. Job Name: %s. Job Run Id %s", emrServerlessProperties.getAccountId(),
                            emrServerlessProperties.getApplicationId(), externalComputeJob.getJobName(), jobRunResponse.getJobRunId()));
                    runNumber++;
                } catch (JsonProcessingException | MalformedURLException | UnsupportedEncodingException |
                         NoSuchAlgorithmException | InvalidKeyException e) {
                    // Signing, URL and JSON failures escape as an unchecked RuntimeException, not
                    // ExternalComputeException, and stop the loop.
                    throw new RuntimeException(e);
                }
            } else {
                // Throws on the first entry without details; entries earlier in the list have
                // already been posted by then, and their runs are not returned.
                LOGGER.error("No job definition details found in run request, cant trigger the external materialization job on EMR Serverless");
                throw new ExternalComputeException("No job definition details found in run request, cant trigger the external materialization job on EMR Serverless");
            }
        }
        externalComputeRunInfo.setExternalComputeRunList(externalComputeRunList);
        return externalComputeRunInfo;
    }
}
