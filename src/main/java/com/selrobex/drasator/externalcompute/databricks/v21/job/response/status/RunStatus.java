/*
 * Holds one job run's status as Jackson reads it from JSON and writes it back. Each private field
 * is reached only through a getter and setter pair that carry the same snake_case @JsonProperty
 * key. Nested values such as state, schedule, tasks and cluster data are mapped by their own
 * classes in this package. equals, hashCode and toString each cover every one of the 25 fields, so
 * a field added here must be added to all three to keep equal objects hashing alike.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Null references are left out when serializing, but the long fields are primitives and are always
 * written, as 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RunStatus implements Serializable {

    /**
     * Numeric fields stay 0 when the JSON lacks their key, so a missing value cannot be told apart
     * from a real 0.
     */
    private long jobID;
    private long runID;
    private long numberInJob;
    private String creatorUserName;
    private long originalAttemptRunID;
    /**
     * A nested object that stays null when its key is absent or null in the JSON, and is then
     * omitted on output.
     */
    private State state;
    private Schedule schedule;
    /**
     * List fields stay null, not empty, when the key is missing, so callers must check for null
     * before iterating.
     */
    private List<Task> tasks;
    private List<JobCluster> jobClusters;
    private ClusterSpec clusterSpec;
    private ClusterInstance clusterInstance;
    /**
     * Typed as Object, so Jackson fills it with whatever untyped structure the JSON holds, such as
     * a map for a JSON object, and equals and hashCode defer to that structure's own methods.
     */
    private Object gitSource;
    private OverridingParameters overridingParameters;
    /**
     * The start, duration and end values are stored exactly as received, with no unit conversion
     * or range check in this class.
     */
    private long startTime;
    private long setupDuration;
    private long executionDuration;
    private long cleanupDuration;
    private long endTime;
    /**
     * Trigger, run type and format are plain strings, so any value the JSON sends is accepted here
     * as is.
     */
    private String trigger;
    private String runName;
    private String runPageURL;
    private String runType;
    private long attemptNumber;
    private List<RepairHistory> repairHistory;
    private String format;

    /**
     * The JSON key comes from this annotation, not the Java name, so getJobID maps to job_id
     * rather than jobID.
     */
    @JsonProperty("job_id")
    public long getJobID() {
        return jobID;
    }

    @JsonProperty("job_id")
    public void setJobID(long value) {
        this.jobID = value;
    }

    @JsonProperty("run_id")
    public long getRunID() {
        return runID;
    }

    @JsonProperty("run_id")
    public void setRunID(long value) {
        this.runID = value;
    }

    @JsonProperty("number_in_job")
    public long getNumberInJob() {
        return numberInJob;
    }

    @JsonProperty("number_in_job")
    public void setNumberInJob(long value) {
        this.numberInJob = value;
    }

    @JsonProperty("creator_user_name")
    public String getCreatorUserName() {
        return creatorUserName;
    }

    @JsonProperty("creator_user_name")
    public void setCreatorUserName(String value) {
        this.creatorUserName = value;
    }

    @JsonProperty("original_attempt_run_id")
    public long getOriginalAttemptRunID() {
        return originalAttemptRunID;
    }

    @JsonProperty("original_attempt_run_id")
    public void setOriginalAttemptRunID(long value) {
        this.originalAttemptRunID = value;
    }

    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(State value) {
        this.state = value;
    }

    @JsonProperty("schedule")
    public Schedule getSchedule() {
        return schedule;
    }

    @JsonProperty("schedule")
    public void setSchedule(Schedule value) {
        this.schedule = value;
    }

    @JsonProperty("tasks")
    public List<Task> getTasks() {
        return tasks;
    }

    @JsonProperty("tasks")
    public void setTasks(List<Task> value) {
        // Stores the caller's list itself; later changes to that list show up here and change
        // hashCode, which matters if this object already sits in a hash-based set or map.
        this.tasks = value;
    }

    @JsonProperty("job_clusters")
    public List<JobCluster> getJobClusters() {
        return jobClusters;
    }

    @JsonProperty("job_clusters")
    public void setJobClusters(List<JobCluster> value) {
        this.jobClusters = value;
    }

    @JsonProperty("cluster_spec")
    public ClusterSpec getClusterSpec() {
        return clusterSpec;
    }

    @JsonProperty("cluster_spec")
    public void setClusterSpec(ClusterSpec value) {
        this.clusterSpec = value;
    }

    @JsonProperty("cluster_instance")
    public ClusterInstance getClusterInstance() {
        return clusterInstance;
    }

    @JsonProperty("cluster_instance")
    public void setClusterInstance(ClusterInstance value) {
        this.clusterInstance = value;
    }

    @JsonProperty("git_source")
    public Object getGitSource() {
        return gitSource;
    }

    @JsonProperty("git_source")
    public void setGitSource(Object value) {
        this.gitSource = value;
    }

    @JsonProperty("overriding_parameters")
    public OverridingParameters getOverridingParameters() {
        return overridingParameters;
    }

    @JsonProperty("overriding_parameters")
    public void setOverridingParameters(OverridingParameters value) {
        this.overridingParameters = value;
    }

    @JsonProperty("start_time")
    public long getStartTime() {
        return startTime;
    }

    @JsonProperty("start_time")
    public void setStartTime(long value) {
        this.startTime = value;
    }

    @JsonProperty("setup_duration")
    public long getSetupDuration() {
        return setupDuration;
    }

    @JsonProperty("setup_duration")
    public void setSetupDuration(long value) {
        this.setupDuration = value;
    }

    @JsonProperty("execution_duration")
    public long getExecutionDuration() {
        return executionDuration;
    }

    @JsonProperty("execution_duration")
    public void setExecutionDuration(long value) {
        this.executionDuration = value;
    }

    @JsonProperty("cleanup_duration")
    public long getCleanupDuration() {
        return cleanupDuration;
    }

    @JsonProperty("cleanup_duration")
    public void setCleanupDuration(long value) {
        this.cleanupDuration = value;
    }

    @JsonProperty("end_time")
    public long getEndTime() {
        return endTime;
    }

    @JsonProperty("end_time")
    public void setEndTime(long value) {
        this.endTime = value;
    }

    @JsonProperty("trigger")
    public String getTrigger() {
        return trigger;
    }

    @JsonProperty("trigger")
    public void setTrigger(String value) {
        this.trigger = value;
    }

    @JsonProperty("run_name")
    public String getRunName() {
        return runName;
    }

    @JsonProperty("run_name")
    public void setRunName(String value) {
        this.runName = value;
    }

    @JsonProperty("run_page_url")
    public String getRunPageURL() {
        return runPageURL;
    }

    @JsonProperty("run_page_url")
    public void setRunPageURL(String value) {
        this.runPageURL = value;
    }

    @JsonProperty("run_type")
    public String getRunType() {
        return runType;
    }

    @JsonProperty("run_type")
    public void setRunType(String value) {
        this.runType = value;
    }

    @JsonProperty("attempt_number")
    public long getAttemptNumber() {
        return attemptNumber;
    }

    @JsonProperty("attempt_number")
    public void setAttemptNumber(long value) {
        this.attemptNumber = value;
    }

    @JsonProperty("repair_history")
    public List<RepairHistory> getRepairHistory() {
        return repairHistory;
    }

    @JsonProperty("repair_history")
    public void setRepairHistory(List<RepairHistory> value) {
        this.repairHistory = value;
    }

    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    /**
     * The parameter name plays no part in the mapping; only the annotation's key does.
     */
    @JsonProperty("format")
    public void setFormat(String theFormat) {
        this.format = theFormat;
    }

    /**
     * Returns false at the first mismatch, checking the ten longs before the fifteen reference
     * fields.
     */
    @Override
    public boolean equals(Object other) {
        // The same reference is equal without checking any field.
        if (this == other) return true;
        // instanceof also rejects null, and it lets a subclass instance compare equal to a
        // RunStatus.
        if (!(other instanceof RunStatus)) return false;
        RunStatus otherRunStatus = (RunStatus) other;
        // Longs are compared with != directly, since primitives need no null check.
        if (getJobID() != otherRunStatus.getJobID()) return false;
        if (getRunID() != otherRunStatus.getRunID()) return false;
        if (getNumberInJob() != otherRunStatus.getNumberInJob()) return false;
        if (getOriginalAttemptRunID() != otherRunStatus.getOriginalAttemptRunID()) return false;
        if (getStartTime() != otherRunStatus.getStartTime()) return false;
        if (getSetupDuration() != otherRunStatus.getSetupDuration()) return false;
        if (getExecutionDuration() != otherRunStatus.getExecutionDuration()) return false;
        if (getCleanupDuration() != otherRunStatus.getCleanupDuration()) return false;
        if (getEndTime() != otherRunStatus.getEndTime()) return false;
        if (getAttemptNumber() != otherRunStatus.getAttemptNumber()) return false;
        // Null-safe pattern: when this side is null the fields match only if the other side is
        // null too; otherwise equals decides, so null against "x" fails and null against null
        // passes.
        if (getCreatorUserName() != null ? !getCreatorUserName().equals(otherRunStatus.getCreatorUserName()) : otherRunStatus.getCreatorUserName() != null) return false;
        if (getState() != null ? !getState().equals(otherRunStatus.getState()) : otherRunStatus.getState() != null) return false;
        if (getSchedule() != null ? !getSchedule().equals(otherRunStatus.getSchedule()) : otherRunStatus.getSchedule() != null) return false;
        // List.equals is order-sensitive, so tasks [a, b] and [b, a] differ here, as do reordered
        // jobClusters or repairHistory, unlike the parameters list in SparkJarTask.
        if (getTasks() != null ? !getTasks().equals(otherRunStatus.getTasks()) : otherRunStatus.getTasks() != null) return false;
        if (getJobClusters() != null ? !getJobClusters().equals(otherRunStatus.getJobClusters()) : otherRunStatus.getJobClusters() != null) return false;
        if (getClusterSpec() != null ? !getClusterSpec().equals(otherRunStatus.getClusterSpec()) : otherRunStatus.getClusterSpec() != null) return false;
        if (getClusterInstance() != null ? !getClusterInstance().equals(otherRunStatus.getClusterInstance()) : otherRunStatus.getClusterInstance() != null) return false;
        if (getGitSource() != null ? !getGitSource().equals(otherRunStatus.getGitSource()) : otherRunStatus.getGitSource() != null) return false;
        if (getOverridingParameters() != null ? !getOverridingParameters().equals(otherRunStatus.getOverridingParameters()) : otherRunStatus.getOverridingParameters() != null) return false;
        if (getTrigger() != null ? !getTrigger().equals(otherRunStatus.getTrigger()) : otherRunStatus.getTrigger() != null) return false;
        if (getRunName() != null ? !getRunName().equals(otherRunStatus.getRunName()) : otherRunStatus.getRunName() != null) return false;
        if (getRunPageURL() != null ? !getRunPageURL().equals(otherRunStatus.getRunPageURL()) : otherRunStatus.getRunPageURL() != null) return false;
        if (getRunType() != null ? !getRunType().equals(otherRunStatus.getRunType()) : otherRunStatus.getRunType() != null) return false;
        if (getRepairHistory() != null ? !getRepairHistory().equals(otherRunStatus.getRepairHistory()) : otherRunStatus.getRepairHistory() != null) return false;
        // The last field's comparison is returned directly instead of through another if.
        return getFormat() != null ? getFormat().equals(otherRunStatus.getFormat()) : otherRunStatus.getFormat() == null;
    }

    /**
     * Starts from jobID and, for each further field, multiplies the running value by 31 and adds
     * that field's hash, so the result depends on field order.
     */
    @Override
    public int hashCode() {
        // Folds a long into an int by XORing its high 32 bits into its low 32, as Long.hashCode
        // does: jobID 4294967301 has high word 1 and low word 5, giving 5 ^ 1 = 4.
        int result =  (int) (getJobID() ^ (getJobID() >>> 32));
        result = 31 * result + (int) (getRunID() ^ (getRunID() >>> 32));
        result = 31 * result + (int) (getNumberInJob() ^ (getNumberInJob() >>> 32));
        // A null field contributes 0.
        result = 31 * result + (getCreatorUserName() != null ? getCreatorUserName().hashCode() : 0);
        result = 31 * result + (int) (getOriginalAttemptRunID() ^ (getOriginalAttemptRunID() >>> 32));
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        result = 31 * result + (getSchedule() != null ? getSchedule().hashCode() : 0);
        result = 31 * result + (getTasks() != null ? getTasks().hashCode() : 0);
        result = 31 * result + (getJobClusters() != null ? getJobClusters().hashCode() : 0);
        result = 31 * result + (getClusterSpec() != null ? getClusterSpec().hashCode() : 0);
        result = 31 * result + (getClusterInstance() != null ? getClusterInstance().hashCode() : 0);
        result = 31 * result + (getGitSource() != null ? getGitSource().hashCode() : 0);
        result = 31 * result + (getOverridingParameters() != null ? getOverridingParameters().hashCode() : 0);
        result = 31 * result + (int) (getStartTime() ^ (getStartTime() >>> 32));
        result = 31 * result + (int) (getSetupDuration() ^ (getSetupDuration() >>> 32));
        result = 31 * result + (int) (getExecutionDuration() ^ (getExecutionDuration() >>> 32));
        result = 31 * result + (int) (getCleanupDuration() ^ (getCleanupDuration() >>> 32));
        result = 31 * result + (int) (getEndTime() ^ (getEndTime() >>> 32));
        result = 31 * result + (getTrigger() != null ? getTrigger().hashCode() : 0);
        result = 31 * result + (getRunName() != null ? getRunName().hashCode() : 0);
        result = 31 * result + (getRunPageURL() != null ? getRunPageURL().hashCode() : 0);
        result = 31 * result + (getRunType() != null ? getRunType().hashCode() : 0);
        result = 31 * result + (int) (getAttemptNumber() ^ (getAttemptNumber() >>> 32));
        result = 31 * result + (getRepairHistory() != null ? getRepairHistory().hashCode() : 0);
        result = 31 * result + (getFormat() != null ? getFormat().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes, so a null one shows as 'null'; nested objects
        // and lists print through their own toString.
        return "RunStatus{" +
                "jobID=" + jobID +
                ", runID=" + runID +
                ", numberInJob=" + numberInJob +
                ", creatorUserName='" + creatorUserName + '\'' +
                ", originalAttemptRunID=" + originalAttemptRunID +
                ", state=" + state +
                ", schedule=" + schedule +
                ", tasks=" + tasks +
                ", jobClusters=" + jobClusters +
                ", clusterSpec=" + clusterSpec +
                ", clusterInstance=" + clusterInstance +
                ", gitSource=" + gitSource +
                ", overridingParameters=" + overridingParameters +
                ", startTime=" + startTime +
                ", setupDuration=" + setupDuration +
                ", executionDuration=" + executionDuration +
                ", cleanupDuration=" + cleanupDuration +
                ", endTime=" + endTime +
                ", trigger='" + trigger + '\'' +
                ", runName='" + runName + '\'' +
                ", runPageURL='" + runPageURL + '\'' +
                ", runType='" + runType + '\'' +
                ", attemptNumber=" + attemptNumber +
                ", repairHistory=" + repairHistory +
                ", format='" + format + '\'' +
                '}';
    }
}
