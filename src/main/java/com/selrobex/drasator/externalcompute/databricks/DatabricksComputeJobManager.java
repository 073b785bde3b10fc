/*
 * Abstract base for Databricks job managers that talks to the Databricks Jobs 2.1 and DBFS 2.0
 * REST APIs over HTTPCallProvider. initialize must run first. It stores the cluster and server
 * details, builds the two base URLs, sets up the HTTP client and a lenient JSON mapper, and parses
 * DatabricksProperties, all of which the other methods read. The cluster details' password is sent
 * as the credential on every request. Subclasses assemble jobs from the protected builders for job
 * settings, Spark jar tasks and the connector library. The remaining methods poll, cancel and
 * clean up runs, and upload or delete files on DBFS.
 */
package com.selrobex.drasator.externalcompute.databricks;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeJobManager;
import com.selrobex.drasator.externalcompute.ExternalComputeJobRunStatusPoller;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.HTTPCallProvider;
import com.selrobex.drasator.externalcompute.databricks.v20.dbfs.DatabricksFileDelete;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.EmailNotifications;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Job;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Library;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.SparkJarTask;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Task;
import com.selrobex.drasator.externalcompute.databricks.v21.job.response.status.RunLifeCycleState;
import com.selrobex.drasator.externalcompute.databricks.v21.job.response.status.RunStatus;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo.ExternalComputeJob;
import com.selrobex.drasator.externalcompute.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo.ExternalComputeRun;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus.JobRunStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabricksComputeJobManager implements ExternalComputeJobManager {

  protected ExternalClusterDetails externalClusterDetails;
  protected DrasatorServerDetails drasatorServerDetails;
  /**
   * Both base URLs end in "/", so endpoint names such as "runs/get" or "put" are appended
   * directly.
   */
  protected String baseURLForJobs;
  protected String baseUrlForDBFS;
  protected HTTPCallProvider httpCallProvider;
  protected ObjectMapper objectMapper;
  /**
   * Null until initialize succeeds. Job and task timeouts, jar paths, retry settings and
   * notification lists all come from here.
   */
  protected DatabricksProperties databricksProperties;
  private final static Logger LOGGER = LoggerFactory.getLogger(DatabricksComputeJobManager.class);

  @Override
  public void initialize(ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails)
      throws ExternalComputeException {
    this.externalClusterDetails = externalCusterDetails;
    this.drasatorServerDetails = drasatorServerDetails;
    this.baseURLForJobs = String.format("https://%s/api/2.1/jobs/", externalCusterDetails.getHostName());
    this.baseUrlForDBFS = String.format("https://%s/api/2.0/dbfs/", externalCusterDetails.getHostName());
    // the option databricks.endpoint (http[s]://host[:port]) names another endpoint than https on the host
    if (externalCusterDetails.getComputeProperties() != null && externalCusterDetails.getComputeProperties().getProperty("databricks.endpoint") != null) {
      this.baseURLForJobs = externalCusterDetails.getComputeProperties().getProperty("databricks.endpoint") + "/api/2.1/jobs/";
      this.baseUrlForDBFS = externalCusterDetails.getComputeProperties().getProperty("databricks.endpoint") + "/api/2.0/dbfs/";
    }
    this.httpCallProvider = new HTTPCallProvider();
    this.objectMapper = new ObjectMapper();
    // Databricks responses can carry fields RunStatus does not declare; with this off they are
    // ignored rather than failing the parse.
    this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // validate reads the fields assigned above, so it must come after them. Any Throwable,
    // including one from the DatabricksProperties constructor, is logged and rethrown wrapped in
    // ExternalComputeException. The fields set earlier remain assigned in that case.
    try {
      validate();
      this.databricksProperties = new DatabricksProperties(externalCusterDetails.getComputeProperties());
    } catch (Throwable e) {
      LOGGER.error("Unable to initialize External compute databricks job manager.", e);
      throw new ExternalComputeException(e);
    }
    LOGGER.info(String.format("External compute databricks job manager initialized for host:%s", externalCusterDetails.getHostName()));
  }

  private void validate() throws ExternalComputeException {
    // At least one of the two keys must be present. getDatabricksSparkJarTask relies on this when
    // it chooses between an existing cluster and a job cluster.
    if (externalClusterDetails.getComputeProperties() == null
        || !(externalClusterDetails.getComputeProperties().containsKey("databricks.cluster.id")
        || externalClusterDetails.getComputeProperties().containsKey("databricks.job.cluster.key"))) {
      throw new ExternalComputeException("Existing Cluster ID or Job Cluster Key is required for Databricks tasks");
    }
  }

  /**
   * Queries every run and folds the results into one status. A terminal run whose result is not
   * SUCCESS makes the whole status ERROR, and runs still in progress are then cancelled. Any
   * non-terminal run with no failure gives IN_PROGRESS. All successful gives COMPLETED. An empty
   * run list yields COMPLETED with an empty job name.
   */
  @Override
  public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo externalComputeResourceInfo)
      throws ExternalComputeException {
    List<ExternalComputeRun> externalComputeRunList = externalComputeResourceInfo.getExternalComputeRunList();
    String url = baseURLForJobs + "runs/get";
    ExternalComputeStatus aExternalComputeCallStatus = new ExternalComputeStatus();
    List<JobRunStatus> jobRunStatusList = new ArrayList<>();
    aExternalComputeCallStatus.setJobRunStatusList(jobRunStatusList);
    boolean allDone = true;
    boolean allSuccess = true;
    String jobName = "";
    for (ExternalComputeRun externalComputeRun : externalComputeRunList) {
      Map<String, String> params = new HashMap<String, String>();
      // The run id is stored in the run's properties under databricks_job_run_id when the run is
      // created elsewhere.
      String jobRunId = (String) externalComputeRun.getProperties().get("databricks_job_run_id");
      params.put("run_id", jobRunId);
      params.put("include_history", "false");
      // Only the last run's job name survives the loop, and it labels the summary message.
      jobName = externalComputeRun.getExternalComputeJob().getJobName();

      String response = this.httpCallProvider.getCall(url, this.externalClusterDetails.getPassword(), params);
      try {
        // A parse failure escapes as RuntimeException and abandons the remaining runs, so no
        // partial status is returned.
        RunStatus runsStatus = this.objectMapper.readValue(response, RunStatus.class);
        String lifeCycleState = runsStatus.getState().getLifeCycleState();
        JobRunStatus jobRunStatus;
        // These three lifecycle states are treated as finished; every other state counts as still
        // running.
        if (lifeCycleState.equals(RunLifeCycleState.TERMINATED.toString())
            || lifeCycleState.equals(RunLifeCycleState.INTERNAL_ERROR.toString())
            || lifeCycleState.equals(RunLifeCycleState.SKIPPED.toString())) {
          jobRunStatus = new JobRunStatus(jobRunId, getExternalComputeStatusType(lifeCycleState), runsStatus.getState().getStateMessage());
          // A missing result state also fails this test. For example, SKIPPED or INTERNAL_ERROR
          // without SUCCESS counts as a failure.
          if(!"SUCCESS".equals(runsStatus.getState().getResultState())) {
            allSuccess = false;
            allDone = true;
          }
        } else {
          // Once any failure is seen, running runs no longer clear allDone. With runs [FAILED,
          // RUNNING] or [RUNNING, FAILED], both orders end with allDone true and allSuccess false,
          // hence ERROR.
          if (allSuccess) {
            allDone = false;
          }
          jobRunStatus = new JobRunStatus(jobRunId, ExternalComputeStatusType.IN_PROGRESS, runsStatus.getState().getStateMessage());
        }
        jobRunStatusList.add(jobRunStatus);
      } catch (JsonProcessingException theE) {
        LOGGER.error("Could not understand the job response sent by Databricks");
        throw new RuntimeException(theE);
      }
    }
    if (allDone) {
      if(allSuccess) {
        aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.COMPLETED);
      } else {
        aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.ERROR);
        // Only runs marked IN_PROGRESS in this pass are cancelled. If the cancel call fails, the
        // run keeps IN_PROGRESS and only its message records the error.
        for(JobRunStatus jobRun: jobRunStatusList) {
          if (jobRun.getExternalComputeStatusType() == ExternalComputeStatusType.IN_PROGRESS) {
            try {
              this.cancelJobRun(jobRun.getId());
              String message = String.format("Cancelled the external job run with id %s , since one of the associated run got error out", jobRun.getId());
              LOGGER.info(message);
              jobRun.setMessage(message);
              jobRun.setExternalComputeStatusType(ExternalComputeStatusType.CANCELLED);
            } catch (ExternalComputeException e) {
              String error = String.format("Tried cancelling the job run %s, since on of the associated job run got error out but couldn't succeed. Error: %s", jobRun.getId(), e.getMessage());
              jobRun.setMessage(error);
              LOGGER.info(error);
            }
          }
        }
      }
    } else {
      aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.IN_PROGRESS);
    }
    // The label reads like "DATABRICKS job: nightly", followed by the per-run statuses.
    aExternalComputeCallStatus.setMessage(ExternalComputeMaterializationJobUtil
        .buildExternalComputeRunStatusMessage(String.format("%s job: %s", ExternalComputeProviderType.DATABRICKS.name(), jobName),
            jobRunStatusList));
    return aExternalComputeCallStatus;
  }

  @Override
  public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(ExternalComputeRunInfo runInfo, int pollingIntervalInSeconds)
      throws ExternalComputeException {
    // Wait up to the job timeout plus an extra 180 seconds
    ExternalComputeJobRunStatusPoller externalComputeJobrunStatusPoller = new ExternalComputeJobRunStatusPoller(pollingIntervalInSeconds,
        this, runInfo);
    // Uses databricksProperties, so initialize must have succeeded. For example, a job timeout of
    // 3600 waits at most 3780 seconds, checking at the given interval.
    return externalComputeJobrunStatusPoller.getJobStatusBlocking(this.databricksProperties.getJobTimeOut() + 180, TimeUnit.SECONDS);
  }

  @Override
  public boolean doesFileExistsOnExternalCluster(String fileName) throws ExternalComputeException {
    String url = baseUrlForDBFS + "get-status";
    Map<String, String> param = new HashMap<String, String>();
    param.put("path", fileName);
    String response = this.httpCallProvider.getCall(url, this.externalClusterDetails.getPassword(), param);
    // Existence is decided by the raw response text. Any reply other than exactly
    // RESOURCE_DOES_NOT_EXIST counts as an existing file.
    return !response.equals("RESOURCE_DOES_NOT_EXIST");
  }

  /**
   * Never throws. Each run whose cancel request fails is recorded as ERROR and turns the overall
   * status to ERROR. Runs whose request went through are still listed as CANCELLED, which means
   * the request was sent, not that the run has stopped.
   */
  @Override
  public ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo) {
    ExternalComputeStatus externalComputeStatus = new ExternalComputeStatus();
    List<JobRunStatus> jobRunStatusList = new ArrayList<>();
    boolean allDone = true;
    for (ExternalComputeRun externalComputeRun : externalComputeRunInfo.getExternalComputeRunList()) {
      String jobRunId = (String) externalComputeRun.getProperties().get("databricks_job_run_id");
      JobRunStatus jobRunStatus;
      try {
        cancelJobRun(jobRunId);
        jobRunStatus = new JobRunStatus(jobRunId, ExternalComputeStatusType.CANCELLED, "Run triggered for cancellation");
      } catch (ExternalComputeException theE) {
        jobRunStatus = new JobRunStatus(jobRunId, ExternalComputeStatusType.ERROR, theE.getMessage());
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

  @Override
  public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnExternalComputeCluster, boolean overwrite)
      throws ExternalComputeException {
    // Upload file only if from path is not empty and not starting with s3://
    if (fileUploadPathFrom != null && !fileUploadPathFrom.isEmpty() && !fileUploadPathFrom.startsWith("s3://")) {
      Map<String, String> textParts = new HashMap<String, String>();
      boolean upload = true;
      String fileUploadPath;
      // The directory is joined to the jar name as is. For example, "/FileStore/jars/" +
      // "conn.jar" gives "/FileStore/jars/conn.jar".
      if (fileUploadPathOnExternalComputeCluster != null && !fileUploadPathOnExternalComputeCluster.isEmpty()) {
        fileUploadPath = fileUploadPathOnExternalComputeCluster + this.databricksProperties.getSparkJarFileName();
      } else {
        fileUploadPath = "/FileStore/drasator/" + this.databricksProperties.getSparkJarFileName();
      }
      // With overwrite, the existence check is skipped and the overwrite flag is sent. Without it,
      // a jar already at the path is left untouched and nothing is posted.
      if (overwrite) {
        textParts.put("DATABRICKS_FILE_DATA_PARAM_OVERWRITE", "true");
      } else {
        upload = !doesFileExistsOnExternalCluster(fileUploadPath);
      }
      if (upload) {
        textParts.put("path", fileUploadPath);
        String url = baseUrlForDBFS + "put";
        this.httpCallProvider
            .postMultiPartFormDataFile(url, this.externalClusterDetails.getPassword(), "filedata", fileUploadPathFrom, textParts);
      }
    }
  }

  @Override
  public void deleteFile(String deleteFilePath) throws ExternalComputeException {
    String url = baseUrlForDBFS + "delete";
    DatabricksFileDelete aDatabricksFileDelete = new DatabricksFileDelete();
    aDatabricksFileDelete.setPath(deleteFilePath);
    String content;
    try {
      content = this.objectMapper.writeValueAsString(aDatabricksFileDelete);
      this.httpCallProvider.postCall(url, this.externalClusterDetails.getPassword(), content);
    } catch (Exception theE) {
      throw new RuntimeException(theE);
    }
  }

  @Override
  public void cleanUp(ExternalComputeResourceInfo externalComputeInfo) throws ExternalComputeException {
    int runNumber = 1;
    for (ExternalComputeJob externalComputeJob : ((ExternalComputeJobInfo) externalComputeInfo).getExternalComputeJobList()) {
      String jobName = externalComputeJob.getJobName();
      String mappingFileUploadPath = String
          .format("%s%s-Run%d%s", this.databricksProperties.getMappingFileUploadPath(), jobName, runNumber, ".sms");
      deleteFile(mappingFileUploadPath);
      runNumber++;
    }
  }

  /**
   * Picks the jar location for the Spark connector library. The non-s3 branches use the same
   * /FileStore/drasator/ default as uploadJar, with dbfs: in front.
   */
  protected Library getSparkConnectorLibraryDetails() {
    Library sparkConnectorLibrary = new Library();
    // A null source path throws NullPointerException here, so DatabricksProperties must supply at
    // least an empty string.
    if (this.databricksProperties.getSparkJarPathToUploadFrom().startsWith("s3://")) {
      // An s3:// source path is used directly as the library jar
      sparkConnectorLibrary.setJar(this.databricksProperties.getSparkJarPathToUploadFrom());
    } else if (this.databricksProperties.getSparkJarPathToUploadFrom().isEmpty()) {
      // No source path: use the jar at the upload path if one is set, otherwise the jar in the drasator-spark S3 bucket
      if (this.databricksProperties.getSparkJarUploadPath() == null || this.databricksProperties.getSparkJarUploadPath().isEmpty()) {
        sparkConnectorLibrary.setJar("s3://drasator-spark/" + this.databricksProperties.getSparkJarFileName());
      } else {
        // For example, upload path "/FileStore/jars/" and jar "conn.jar" give
        // "dbfs:/FileStore/jars/conn.jar".
        sparkConnectorLibrary.setJar("dbfs:" + this.databricksProperties.getSparkJarUploadPath() + this.databricksProperties
            .getSparkJarFileName());
      }
    } else {
      // The jar was uploaded to the upload path, which defaults to /FileStore/drasator/
      if (this.databricksProperties.getSparkJarUploadPath() == null || this.databricksProperties.getSparkJarUploadPath().isEmpty()) {
        sparkConnectorLibrary.setJar("dbfs:/FileStore/drasator/" + this.databricksProperties.getSparkJarFileName());
      } else {
        sparkConnectorLibrary.setJar("dbfs:" + this.databricksProperties.getSparkJarUploadPath() + this.databricksProperties
            .getSparkJarFileName());
      }
    }
    return sparkConnectorLibrary;
  }

  /**
   * Builds the job-level settings for a submitted job. Tags are set only when the tag list is
   * non-empty. The notification block is attached only if at least one of the three email lists is
   * non-empty, so its skipped-runs flag alone never adds it.
   */
  protected Job getDatabricksJob(String jobName) {
    Job databricksJob = new Job();
    databricksJob.setName(jobName);
    if (this.databricksProperties.getDatabricksJobTagList() != null && this.databricksProperties.getDatabricksJobTagList().size() > 0) {
      databricksJob.setTagsList(this.databricksProperties.getDatabricksJobTagList());
    }

    // The same job timeout also bounds the blocking status wait.
    databricksJob.setTimeoutSeconds(this.databricksProperties.getJobTimeOut());
    databricksJob.setMaxConcurrentRuns(this.databricksProperties.getMaxConcurrentRuns());
    boolean setEmail = false;
    EmailNotifications aEmailNotifications = new EmailNotifications();
    if (this.databricksProperties.getEmailListOnJobFail() != null && this.databricksProperties.getEmailListOnJobFail().size() > 0) {
      setEmail = true;
      aEmailNotifications.setOnFailure(this.databricksProperties.getEmailListOnJobFail());
    }
    if (this.databricksProperties.getEmailListOnJobStart() != null && this.databricksProperties.getEmailListOnJobStart().size() > 0) {
      setEmail = true;
      aEmailNotifications.setOnStart(this.databricksProperties.getEmailListOnJobStart());
    }
    if (this.databricksProperties.getEmailListOnJobSuccess() != null && this.databricksProperties.getEmailListOnJobSuccess().size() > 0) {
      setEmail = true;
      aEmailNotifications.setOnSuccess(this.databricksProperties.getEmailListOnJobSuccess());
    }
    aEmailNotifications.setNoAlertForSkippedRuns(false);
    if (setEmail) {
      databricksJob.setEmailNotificationList(aEmailNotifications);
    }
    return databricksJob;
  }

  protected Task getDatabricksSparkJarTask(String taskName, String mainClassName, List<String> params) {
    Task databricksTask = new Task();
    databricksTask.setTaskKey(taskName);
    // When both keys are set, the existing cluster id wins and the job cluster key is ignored.
    if (this.externalClusterDetails.getComputeProperties().containsKey("databricks.cluster.id")) {
      databricksTask
          .setExistingClusterID(this.externalClusterDetails.getComputeProperties().getProperty("databricks.cluster.id"));
    } else {
      databricksTask.setJobClusterKey(
          this.externalClusterDetails.getComputeProperties().getProperty("databricks.job.cluster.key"));
    }

    SparkJarTask databricksSparkJarTask = new SparkJarTask();
    databricksSparkJarTask.setMainClassName(mainClassName);
    databricksSparkJarTask.setParameters(params);
    databricksTask.setSparkJarTask(databricksSparkJarTask);

    List<Library> databricksLibraryList = new ArrayList<>();
    // Every task carries exactly one library, the Spark connector jar chosen by
    // getSparkConnectorLibraryDetails.
    databricksLibraryList.add(getSparkConnectorLibraryDetails());
    databricksTask.setLibraries(databricksLibraryList);
    // The task timeout is narrowed with intValue before it is set.
    databricksTask.setTimeoutSeconds(this.databricksProperties.getTaskTimeOut().intValue());
    databricksTask.setMaxRetries(this.databricksProperties.getTaskRetryCount());
    databricksTask.setMinRetryIntervalMillis(this.databricksProperties.getTaskRetryIntervalInMillis());
    databricksTask.setRetryOnTimeout(this.databricksProperties.getRetryOnTimeOut());
    return databricksTask;
  }

  /**
   * Called only for the three terminal states, so UNKNOWN is not produced from
   * getExternalComputeJobRunStatus. TERMINATED maps to COMPLETED whatever the result state; the
   * caller checks success separately.
   */
  private ExternalComputeStatusType getExternalComputeStatusType(String returnState) {
    if (returnState.equals(RunLifeCycleState.TERMINATED.toString())) {
      return ExternalComputeStatusType.COMPLETED;
    } else if (returnState.equals(RunLifeCycleState.INTERNAL_ERROR.toString())) {
      return ExternalComputeStatusType.ERROR;
    } else if (returnState.equals(RunLifeCycleState.SKIPPED.toString())) {
      return ExternalComputeStatusType.SKIPPED;
    }
    return ExternalComputeStatusType.UNKNOWN;
  }

  private void cancelJobRun(String runId) throws ExternalComputeException {
    String url = baseURLForJobs + "runs/cancel";
    // The id goes into the JSON unquoted. For example, "123" gives {"run_id": 123}.
    String body = String.format("{\"%s\": %s}", "run_id", runId);
    this.httpCallProvider.postCall(url, this.externalClusterDetails.getPassword(), body);
  }
}
