/*
 * Abstract base for EMR Serverless job managers. initialize validates the cluster's compute
 * properties and builds the EMRServerlessProperties snapshot, the applications base URL, an HTTP
 * client and a JSON mapper. These are held in protected fields that the status and cancel calls
 * and subclasses rely on, so initialize must run first. A status check reads each run's
 * StartJobRunResponse from its properties, sends a signed GET for that job run and folds the
 * per-run states into one overall status, cancelling runs still going once any run has failed.
 * Cancellation sends a signed DELETE per run, and file upload and delete are refused.
 */
package com.selrobex.drasator.externalcompute.emrserverless;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeJobManager;
import com.selrobex.drasator.externalcompute.ExternalComputeJobRunStatusPoller;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.HTTPCallProvider;
import com.selrobex.drasator.externalcompute.emrserverless.job.response.JobState;
import com.selrobex.drasator.externalcompute.emrserverless.job.response.JobStatusResponse;
import com.selrobex.drasator.externalcompute.emrserverless.job.response.StartJobRunResponse;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.platform.aws.AWSSignatureGenerator;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EMRServerlessComputeJobManager implements ExternalComputeJobManager {

    /**
     * Both are set by initialize from its arguments and stay null until then.
     */
    protected ExternalClusterDetails externalClusterDetails;
    protected DrasatorServerDetails drasatorServerDetails;

    /**
     * Ends in /applications/<applicationId>, and each job run is addressed as this base plus
     * "/jobruns/" plus the run id.
     */
    protected String baseUrlForApplications;

    protected HTTPCallProvider httpCallProvider;

    protected ObjectMapper objectMapper;

    /**
     * Built only after validate passes, so the region, credential, application id and role ARN
     * keys are all present, though their values may still be empty.
     */
    protected EMRServerlessProperties emrServerlessProperties;

    private static final Logger LOGGER = LoggerFactory.getLogger(EMRServerlessComputeJobManager.class);

    @Override
    public void initialize(ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        try {
            externalClusterDetails = externalCusterDetails;
            this.drasatorServerDetails = drasatorServerDetails;

            // Validation runs before any property is parsed, so a missing key fails with a
            // specific message, which then arrives nested because the catch below wraps every
            // Throwable.
            validate();

            emrServerlessProperties = new EMRServerlessProperties(externalCusterDetails.getComputeProperties());

            // Default is the regional host, e.g. region eu-west-1 and application id app1 give the
            // emr-serverless host for eu-west-1 with path /applications/app1.
            baseUrlForApplications = String.format("https://emr-serverless.%s.amazonaws.com/applications/%s", emrServerlessProperties.getRegion(), emrServerlessProperties.getApplicationId());
            // A configured endpoint replaces the regional host but keeps the /applications/<id>
            // path, and it is used verbatim, so a trailing slash on it yields a double slash.
            if (externalCusterDetails.getComputeProperties().getProperty(EMRServerlessConfigConstants.ENDPOINT) != null) {
                baseUrlForApplications = String.format("%s/applications/%s", externalCusterDetails.getComputeProperties().getProperty(EMRServerlessConfigConstants.ENDPOINT), emrServerlessProperties.getApplicationId());
            }
            httpCallProvider = new HTTPCallProvider();

            objectMapper = new ObjectMapper();
            // Unknown JSON fields are ignored, so extra fields in EMR Serverless responses don't
            // fail parsing into the response classes.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        } catch (Throwable e) {
            LOGGER.error("Unable to initialize External compute emr-serverless job manager.", e);
            throw new ExternalComputeException(e);
        }

        LOGGER.info(String.format("External compute emr-serverless job manager initialized for host:%s", externalClusterDetails.getHostName()));
    }

    /**
     * Checks only that keys exist, not that their values are non-empty; checks run in order and
     * the first missing group decides the message, and all three credential keys are required
     * together.
     */
    private void validate() throws ExternalComputeException {
        if (!externalClusterDetails.getComputeProperties().containsKey("drasator.external.aws.region")) {
            throw new ExternalComputeException("Region is required for AWS EMR Serverless jobs");
        }

        if (!(externalClusterDetails.getComputeProperties().containsKey("drasator.external.aws.access.key")
                && externalClusterDetails.getComputeProperties().containsKey("drasator.external.aws.secret.key")
                && externalClusterDetails.getComputeProperties().containsKey("drasator.external.aws.session.token"))) {
            throw new ExternalComputeException("Required credentials (access key or secret key or session token) are missing");
        }

        if (!externalClusterDetails.getComputeProperties().containsKey(EMRServerlessConfigConstants.APPLICATION_ID))
            throw new ExternalComputeException("EMR Serverless application id is required");

        if (!externalClusterDetails.getComputeProperties().containsKey(EMRServerlessConfigConstants.EXECUTION_ROLE_ARN))
            throw new ExternalComputeException("Execution role's arn is required");
    }

    /**
     * Queries each run once: any FAILED, CANCELLED or CANCELLING run makes the overall status
     * ERROR and cancels the runs still in progress, otherwise any unfinished run gives
     * IN_PROGRESS, and only all SUCCESS gives COMPLETED. An empty run list yields COMPLETED with
     * an empty job name.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo externalComputeResourceInfo) throws ExternalComputeException {
        ExternalComputeStatus externalComputeCallStatus = new ExternalComputeStatus();
        List<ExternalComputeStatus.JobRunStatus> jobRunStatusList = new ArrayList<>();

        boolean allDone = true;
        boolean allSuccess = true;
        // Ends up holding the last run's job name, used only in the summary message.
        String jobName = "";

        for (ExternalComputeRunInfo.ExternalComputeRun externalComputeRun : externalComputeResourceInfo.getExternalComputeRunList()) {
            jobName = externalComputeRun.getExternalComputeJob().getJobName();

            // Each run must carry the StartJobRunResponse stored under this key when it was
            // started, and its job run id addresses the status call.
            StartJobRunResponse startJobRunResponse = (StartJobRunResponse)externalComputeRun.getProperties().get(EMRServerlessConstants.EMR_SERVERLESS_JOB_RESPONSE);

            String url = baseUrlForApplications + "/jobruns/" + startJobRunResponse.getJobRunId();
            try {
                // Headers are signed per request for this exact URL and method, with an empty
                // payload because the GET sends no body.
                Map<String, String> httpMessageHeaders = AWSSignatureGenerator.getHTTPMessageHeaders("GET", new URL(url),
                        emrServerlessProperties.getRegion(), emrServerlessProperties.getAccessKey(), emrServerlessProperties.getSecretKey(), emrServerlessProperties.getSessionToken(), "");
                String response = httpCallProvider.getCall(url, new HashMap<>(), httpMessageHeaders);
                JobStatusResponse jobRunResponse = objectMapper.readValue(response, JobStatusResponse.class);

                JobState jobState = jobRunResponse.getJobRun().getState();
                ExternalComputeStatus.JobRunStatus jobRunStatus;

                // CANCELLING is treated as a failure here, yet getExternalComputeStatusType maps
                // it to IN_PROGRESS, so that run's entry is IN_PROGRESS and it also gets a cancel
                // request below.
                if (jobState.equals(JobState.FAILED) || jobState.equals(JobState.CANCELLED)
                        || jobState.equals(JobState.CANCELLING)) {
                    jobRunStatus = new ExternalComputeStatus.JobRunStatus(jobRunResponse.getJobRun().getJobRunId(), getExternalComputeStatusType(jobState), jobRunResponse.getJobRun().getStateDetails());
                    allSuccess = false;
                    // Resetting allDone lets a failure override earlier unfinished runs, e.g.
                    // states RUNNING then FAILED set allDone false then true, giving ERROR
                    // overall.
                    allDone = true;
                } else if (jobState.equals(JobState.SUCCESS)) {
                    jobRunStatus = new ExternalComputeStatus.JobRunStatus(jobRunResponse.getJobRun().getJobRunId(), ExternalComputeStatusType.COMPLETED, jobRunResponse.getJobRun().getStateDetails());
                } else {
                    // Guarded by allSuccess so an unfinished run after a failure keeps allDone
                    // true, e.g. FAILED then RUNNING still ends as ERROR.
                    if (allSuccess) allDone = false;

                    jobRunStatus = new ExternalComputeStatus.JobRunStatus(jobRunResponse.getJobRun().getJobRunId(), ExternalComputeStatusType.IN_PROGRESS, jobRunResponse.getJobRun().getStateDetails());
                }
                jobRunStatusList.add(jobRunStatus);
            } catch (JsonProcessingException | MalformedURLException | UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException exception) {
                LOGGER.error("Could not understand the job response sent by EMR Serverless Application");
                throw new RuntimeException(exception);
            }
        }

        if (allDone) {
            if (allSuccess)
                externalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.COMPLETED);
            else {
                externalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.ERROR);

                // Only entries still IN_PROGRESS are cancelled; on success they are rewritten to
                // CANCELLED, on failure they keep IN_PROGRESS and only their message records the
                // error.
                for (ExternalComputeStatus.JobRunStatus jobRun : jobRunStatusList) {
                    if (jobRun.getExternalComputeStatusType() == ExternalComputeStatusType.IN_PROGRESS) {
                        try {
                            cancelJobRun(jobRun.getId());

                            String message = String.format("Cancelled the external job run with id %s , since one of the associated run got error out", jobRun.getId());
                            LOGGER.info(message);

                            jobRun.setMessage(message);
                            jobRun.setExternalComputeStatusType(ExternalComputeStatusType.CANCELLED);
                        } catch (ExternalComputeException e) {
                            String error = (String.format("Tried cancelling the job run %s, since on of the associated job run got error out but couldn't succeed. Error: %s", jobRun.getId(), e.getMessage()));
                            jobRun.setMessage(error);
                            LOGGER.info(error);
                        }
                    }
                }
            }
        } else externalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.IN_PROGRESS);
        externalComputeCallStatus.setJobRunStatusList(jobRunStatusList);
        // Built after the cancellations above, so the per-run statuses in the message reflect any
        // runs just cancelled.
        externalComputeCallStatus.setMessage(ExternalComputeMaterializationJobUtil.buildExternalComputeRunStatusMessage(String.format("%s job: %s",
                ExternalComputeProviderType.EMR_SERVERLESS.name(), jobName), jobRunStatusList));
        return externalComputeCallStatus;
    }

    /**
     * Blocks by handing this manager, the runs and the polling interval to
     * ExternalComputeJobRunStatusPoller, passing -1 with TimeUnit.MINUTES as the wait limit.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(ExternalComputeRunInfo runInfo, int pollingIntervalInSeconds) throws ExternalComputeException {
        ExternalComputeJobRunStatusPoller externalComputeJobrunStatusPoller = new ExternalComputeJobRunStatusPoller(pollingIntervalInSeconds, this, runInfo);
        return externalComputeJobrunStatusPoller.getJobStatusBlocking(-1L, TimeUnit.MINUTES);
    }

    /**
     * Reports every file as present without contacting the cluster.
     */
    @Override
    public boolean doesFileExistsOnExternalCluster(String fileName) throws ExternalComputeException {
        return true;
    }

    /**
     * Sends a cancel for every run whatever its current state and carries on after errors; the
     * overall status is CANCELLED only if every DELETE returned without ExternalComputeException,
     * otherwise ERROR, with each failed run carrying its exception message. An empty run list
     * gives CANCELLED.
     */
    @Override
    public ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo) {
        ExternalComputeStatus externalComputeStatus = new ExternalComputeStatus();
        List<ExternalComputeStatus.JobRunStatus> jobRunStatusList = new ArrayList<>();

        boolean allDone = true;
        for (ExternalComputeRunInfo.ExternalComputeRun externalComputeRun : externalComputeRunInfo.getExternalComputeRunList()) {
            StartJobRunResponse startJobRunResponse = (StartJobRunResponse)externalComputeRun.getProperties().get(EMRServerlessConstants.EMR_SERVERLESS_JOB_RESPONSE);
            ExternalComputeStatus.JobRunStatus jobRunStatus;
            try {
                cancelJobRun(startJobRunResponse.getJobRunId());
                jobRunStatus =
                        new ExternalComputeStatus.JobRunStatus(startJobRunResponse.getJobRunId(), ExternalComputeStatusType.CANCELLED,
                                "Run triggered for cancellation");
            } catch (ExternalComputeException exception) {
                jobRunStatus =
                        new ExternalComputeStatus.JobRunStatus(startJobRunResponse.getJobRunId(), ExternalComputeStatusType.ERROR,
                                exception.getMessage());

                allDone = false;
            }

            jobRunStatusList.add(jobRunStatus);
        }

        if (allDone) {
            externalComputeStatus.setExternalComputeStatusType(ExternalComputeStatusType.CANCELLED);
            externalComputeStatus.setMessage("Cancelled all runs");
        } else {
            externalComputeStatus.setExternalComputeStatusType(ExternalComputeStatusType.ERROR);
            externalComputeStatus.setMessage("Unable to cancel the run");
        }
        externalComputeStatus.setJobRunStatusList(jobRunStatusList);
        return externalComputeStatus;
    }

    /**
     * Does nothing for this provider.
     */
    @Override
    public void cleanUp(ExternalComputeResourceInfo externalComputeInfo) throws ExternalComputeException {

    }

    /**
     * Only SUCCESS, FAILED and CANCELLED get their own types; CANCELLING and any other state fall
     * through to IN_PROGRESS.
     */
    private ExternalComputeStatusType getExternalComputeStatusType(JobState returnState) {
        if (returnState.equals(JobState.SUCCESS)) return ExternalComputeStatusType.COMPLETED;

        if (returnState.equals(JobState.FAILED))
            return ExternalComputeStatusType.ERROR;

        if (returnState.equals(JobState.CANCELLED))
            return ExternalComputeStatusType.CANCELLED;

        return ExternalComputeStatusType.IN_PROGRESS;
    }

    /**
     * Sends a signed DELETE to the same job-run URL the status call uses; signing and URL errors
     * are wrapped as ExternalComputeException so callers can record them per run.
     */
    private void cancelJobRun(String jobId) throws ExternalComputeException {
        String url = baseUrlForApplications + "/jobruns/" + jobId;

        try {
            Map<String, String> httpMessageHeaders = AWSSignatureGenerator.getHTTPMessageHeaders("DELETE", new URL(url),
                    emrServerlessProperties.getRegion(), emrServerlessProperties.getAccessKey(), emrServerlessProperties.getSecretKey(), emrServerlessProperties.getSessionToken(), "");

            httpCallProvider.deleteCall(url, httpMessageHeaders);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException | MalformedURLException e) {
            throw new ExternalComputeException(e);
        }
    }

    @Override
    public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnExternalComputeCluster, boolean overwrite) throws ExternalComputeException {
        throw new UnsupportedOperationException("This method should not be called for emr-serverless as we are not uploading any files");
    }

    @Override
    public void deleteFile(String fileToBeDeleted) throws ExternalComputeException {
        throw new UnsupportedOperationException("This method should not be called for emr-serverless as we are not creating any temporary files");
    }

    /**
     * Appends one --conf per spark.* property after the main class, in the unsorted iteration
     * order of Properties, e.g. main class com.x.Main with spark.executor.memory=4g gives "--class
     * com.x.Main  --conf  spark.executor.memory=4g" with doubled spaces.
     */
    protected String getSparkSubmitParameters(String mainClassname) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--class ").append(mainClassname);

        emrServerlessProperties.getSparkProperties()
                .
                forEach((key, value) -> {
                    stringBuilder.append(" ").append(" --conf ")
                            .append(" ").append(key).append("=").append(value);
                });
        return stringBuilder.toString();
    }
}
