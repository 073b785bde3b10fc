/*
 * Turns entity resolution options into job descriptions and submits them as Spark job runs on EMR
 * Serverless. createEntityResolutionJob must run first: it accepts only the unsupervised provider
 * or no provider, URL-encodes the query inside the options and wraps them in a one-job list.
 * runEntityResolutionJob then takes each job in turn, builds a run request whose driver comes from
 * createJobDriver, signs it with AWS headers and posts it to the inherited application URL. It
 * then records the parsed start response. The connection settings, JSON mapper, HTTP caller and
 * server details are all inherited from EMRServerlessComputeJobManager.
 */
package com.selrobex.drasator.externalcompute.emrserverless.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.EntityResolutionOptions;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.emrserverless.EMRServerlessComputeJobManager;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.JobDriver;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.JobRunRequest;
import com.selrobex.drasator.externalcompute.emrserverless.job.request.SparkSubmit;
import com.selrobex.drasator.externalcompute.emrserverless.job.response.StartJobRunResponse;
import com.selrobex.drasator.externalcompute.er.ExternalComputeERJobUtil;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.platform.aws.AWSSignatureGenerator;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity resolution job manager for EMR Serverless:
 *      creates an Entity Resolution job
 *      executes the created ER job
 */
public class EMRServerlessEntityResolutionJobManager
        extends EMRServerlessComputeJobManager
        implements ExternalComputeEntityResolutionJobManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EMRServerlessEntityResolutionJobManager.class);

    /**
     * Creates a EMRServerless job with following details:
     *      - externalComputeJobList : list of jobs to be created
     *      - jobName
     *      - jobOptions
     *
     */
    @Override
    public ExternalComputeJobInfo createEntityResolutionJob(final Options entityResolutionOptions)
            throws ExternalComputeException {

        // The job name comes from the ER name and database name and is computed before the
        // provider check, so it is built even when the type is then rejected.
        final String jobName = getJobName(entityResolutionOptions.get(EntityResolutionOptions.NAME),
                entityResolutionOptions.get(EntityResolutionOptions.ER_DATABASE_NAME));
        try {
            // A missing provider type counts as unsupervised. Any other value skips this block,
            // logs an error and ends in the ExternalComputeException thrown after the try.
            if (!entityResolutionOptions.contains(EntityResolutionOptions.ER_PROVIDER_TYPE)
                    || entityResolutionOptions.get(EntityResolutionOptions.ER_PROVIDER_TYPE).equals(EntityResolutionType.UNSUPERVISED.toString())) {
                final List<ExternalComputeJobInfo.ExternalComputeJob> externalComputeJobList = new ArrayList<>();

                // URLEncoder uses form encoding, so a query such as name = 'x' becomes
                // name+%3D+%27x%27. The result overwrites ER_QUERY in the caller's own Options
                // object, which is then handed to the job, so the encoded query is what later
                // reaches the Spark arguments.
                final String encodedQuery = URLEncoder.encode(entityResolutionOptions.get(EntityResolutionOptions.ER_QUERY),
                        StandardCharsets.UTF_8.toString());
                entityResolutionOptions.set(EntityResolutionOptions.ER_QUERY, encodedQuery);
                final ExternalComputeJobInfo.ExternalComputeJob externalComputeJob = new ExternalComputeJobInfo.ExternalComputeJob(jobName, -1L, entityResolutionOptions);
                externalComputeJobList.add(externalComputeJob);

                LOGGER.info(String.format("Created Entity Resolution Job:%s on EMR account and Serverless application:%s-%s",
                        externalComputeJob.getJobName(), emrServerlessProperties.getAccountId(), emrServerlessProperties.getApplicationId()));
                final ExternalComputeJobInfo externalComputeResourceInfo = new ExternalComputeJobInfo();
                externalComputeResourceInfo.setExternalComputeJobList(externalComputeJobList);

                return externalComputeResourceInfo;
            }
            LOGGER.error("Unsupported ER Provider type");
        } catch (final UnsupportedEncodingException exception) {
            // Only the encoding step can raise this here; it is rethrown wrapped, so callers see a
            // single exception type.
            throw new ExternalComputeException(exception);
        }
        throw new ExternalComputeException("Unsupported ER Provider type");
    }

    private JobDriver createJobDriver(final Options entityResolutionOptions)
            throws ExternalComputeException, UnsupportedEncodingException {
        // The main class is always the unsupervised one, which matches the only provider type
        // createEntityResolutionJob accepts.
        final String mainClassname = ExternalComputeERJobUtil.getERMainClassName(EntityResolutionType.UNSUPERVISED);
        // The Spark program's arguments are built from the inherited server details together with
        // the job's options, including the already encoded query.
        final List<String> entryPointArguments = Arrays.asList(ExternalComputeERJobUtil.buildERJobRunParams(drasatorServerDetails, entityResolutionOptions));
        JobDriver jobDriver = new JobDriver();
        SparkSubmit sparkSubmit = new SparkSubmit();
        sparkSubmit.setEntryPoint(emrServerlessProperties.getSparkJarFilePath());
        sparkSubmit.setEntryPointArguments(entryPointArguments);
        // The extra spark-submit parameters are built by the inherited helper from the main class
        // name.
        String sparkSubmitParameters = getSparkSubmitParameters(mainClassname);
        sparkSubmit.setSparkSubmitParameters(sparkSubmitParameters);
        jobDriver.setSparkSubmit(sparkSubmit);
        return jobDriver;
    }

    /**
     * Executes the given ER jobs on EMR Serverless.
     *
     *      Returns a run for each submitted job, holding the EMR Serverless
     *      start job run response.
     */
    @Override
    public ExternalComputeRunInfo runEntityResolutionJob(final ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException {

        ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();
        final List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();
        // Jobs are submitted one at a time in list order. An exception on any job ends the loop,
        // and runs already submitted are then not returned.
        for (final ExternalComputeJobInfo.ExternalComputeJob externalComputeJob : externalComputeJobInfo.getExternalComputeJobList()) {
            final Options entityResolutionOptions =  externalComputeJob.getJobOptions();
            if (entityResolutionOptions != null) {
                try {
                    JobRunRequest emrServerlessJob = new JobRunRequest();
                    emrServerlessJob.setName(externalComputeJob.getJobName());
                    // Each request gets a fresh random client token, so every job in the loop
                    // carries a distinct token.
                    emrServerlessJob.setClientToken(UUID.randomUUID().toString());
                    emrServerlessJob.setExecutionRoleArn(emrServerlessProperties.getExecutionRoleArn());
                    emrServerlessJob.setJobDriver(createJobDriver(entityResolutionOptions));
                    emrServerlessJob.setExecutionTimeoutMinutes(emrServerlessProperties.getExecutionTimeoutMinutes());

                    // Job runs are created by POSTing to the jobruns path under the inherited
                    // application base URL.
                    String url = baseUrlForApplications + "/jobruns";
                    // The signature headers are computed from the serialized request body, so the
                    // body posted below must serialize to exactly the same JSON.
                    Map<String, String> httpMessageHeaders = AWSSignatureGenerator
                            .getHTTPMessageHeaders("POST", new URL(url),
                                    emrServerlessProperties.getRegion(),
                                    emrServerlessProperties.getAccessKey(),
                                    emrServerlessProperties.getSecretKey(),
                                    emrServerlessProperties.getSessionToken(),
                                    objectMapper.writeValueAsString(emrServerlessJob));

                    String response = httpCallProvider.postCall(url,
                            objectMapper.writeValueAsString(emrServerlessJob),
                            httpMessageHeaders);
                    // The raw response body is parsed into StartJobRunResponse, and its job run id
                    // is logged below.
                    StartJobRunResponse jobRunResponse = objectMapper.readValue(response, StartJobRunResponse.class);

                    Map<String, Object> runProperties = new HashMap<>();
                    // The start response is kept in an untyped property map under this one key
                    // rather than in a typed field.
                    runProperties.put("emr_serverless_job_response", jobRunResponse);
                    // The run is named by prefixing the job name, so a job named erJob1 gives the
                    // run Run-erJob1, and the run keeps a link back to its job.
                    final ExternalComputeRunInfo.ExternalComputeRun externalComputeRun = new ExternalComputeRunInfo.ExternalComputeRun(String.format("Run-%s",
                            externalComputeJob.getJobName()), runProperties);
                    externalComputeRun.setExternalComputeJob(externalComputeJob);
                    externalComputeRunList.add(externalComputeRun);
                    LOGGER.info(String.format("Triggered Virtual Graph materialization job on EMR account: %s and Serverless application:%s. Job Name: %s. Job Run Id %s",
                            emrServerlessProperties.getAccountId(), emrServerlessProperties.getApplicationId(), externalComputeJob.getJobName(), jobRunResponse.getJobRunId()));
                } catch (JsonProcessingException | UnsupportedEncodingException | MalformedURLException |
                         NoSuchAlgorithmException | InvalidKeyException e) {
                    // Serialization, encoding, URL and signing failures leave as an unchecked
                    // RuntimeException, not as ExternalComputeException.
                    throw new RuntimeException(e);
                }
            } else {
                // A job without options cannot build a driver, so the whole call fails here
                // instead of skipping that job.
                final String message = "No job definition details found in run request, cannot trigger the ER job on EMR Serverless";
                LOGGER.error(message);
                throw new ExternalComputeException(message);
            }
        }
        externalComputeRunInfo.setExternalComputeRunList(externalComputeRunList);
        return externalComputeRunInfo;
    }

}
