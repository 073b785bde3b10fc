/*
 * Describes one task inside a job-creation request: its key, optional description and
 * dependencies, the cluster references existingClusterID, jobClusterKey and newCluster, a JAR or
 * notebook task plus libraries, and timeout and retry settings. Jackson reads and writes each
 * property under the snake_case key named on its accessors, and NON_NULL drops any reference
 * property left null. The four primitive settings, timeoutSeconds, maxRetries,
 * minRetryIntervalMillis and retryOnTimeout, cannot be null, so they are always written, as 0 or
 * false when never set. equals, hashCode and toString cover all thirteen properties.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task {

  private String taskKey;

  private String description;

  /**
   * A null list is left out of the JSON, while an empty list is written as []. equals treats the
   * two as different.
   */
  private List<DependsOn> dependsOn;

  private String existingClusterID;

  private SparkJarTask sparkJarTask;

  private List<Library> libraries;

  /**
   * Like the other long and boolean settings below, this primitive defaults to 0 and is always
   * serialized. Leaving it unset sends "timeout_seconds": 0 rather than dropping the key.
   */
  private long timeoutSeconds;

  private long maxRetries;

  /**
   * Its JSON key states milliseconds, whereas timeoutSeconds is keyed in seconds, so values for
   * the two are not interchangeable.
   */
  private long minRetryIntervalMillis;

  /**
   * Always written, as false when unset, since a primitive boolean is never null.
   */
  private boolean retryOnTimeout;

  private String jobClusterKey;

  private NewCluster newCluster;

  private NotebookTask notebookTask;

  @JsonProperty("task_key")
  public String getTaskKey() {
    return taskKey;
  }

  @JsonProperty("task_key")
  public void setTaskKey(String value) {
    this.taskKey = value;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("description")
  public void setDescription(String value) {
    this.description = value;
  }

  @JsonProperty("depends_on")
  public List<DependsOn> getDependsOn() {
    return dependsOn;
  }

  @JsonProperty("depends_on")
  public void setDependsOn(List<DependsOn> value) {
    this.dependsOn = value;
  }

  @JsonProperty("existing_cluster_id")
  public String getExistingClusterID() {
    return existingClusterID;
  }

  @JsonProperty("existing_cluster_id")
  public void setExistingClusterID(String value) {
    this.existingClusterID = value;
  }

  @JsonProperty("spark_jar_task")
  public SparkJarTask getSparkJarTask() {
    return sparkJarTask;
  }

  @JsonProperty("spark_jar_task")
  public void setSparkJarTask(SparkJarTask value) {
    this.sparkJarTask = value;
  }

  @JsonProperty("libraries")
  public List<Library> getLibraries() {
    return libraries;
  }

  @JsonProperty("libraries")
  public void setLibraries(List<Library> value) {
    this.libraries = value;
  }

  @JsonProperty("timeout_seconds")
  public long getTimeoutSeconds() {
    return timeoutSeconds;
  }

  @JsonProperty("timeout_seconds")
  public void setTimeoutSeconds(long value) {
    this.timeoutSeconds = value;
  }

  @JsonProperty("max_retries")
  public long getMaxRetries() {
    return maxRetries;
  }

  @JsonProperty("max_retries")
  public void setMaxRetries(long value) {
    this.maxRetries = value;
  }

  @JsonProperty("min_retry_interval_millis")
  public long getMinRetryIntervalMillis() {
    return minRetryIntervalMillis;
  }

  @JsonProperty("min_retry_interval_millis")
  public void setMinRetryIntervalMillis(long value) {
    this.minRetryIntervalMillis = value;
  }

  @JsonProperty("retry_on_timeout")
  public boolean getRetryOnTimeout() {
    return retryOnTimeout;
  }

  @JsonProperty("retry_on_timeout")
  public void setRetryOnTimeout(boolean value) {
    this.retryOnTimeout = value;
  }

  @JsonProperty("job_cluster_key")
  public String getJobClusterKey() {
    return jobClusterKey;
  }

  @JsonProperty("job_cluster_key")
  public void setJobClusterKey(String value) {
    this.jobClusterKey = value;
  }

  @JsonProperty("new_cluster")
  public NewCluster getNewCluster() {
    return newCluster;
  }

  @JsonProperty("new_cluster")
  public void setNewCluster(NewCluster value) {
    this.newCluster = value;
  }

  @JsonProperty("notebook_task")
  public NotebookTask getNotebookTask() {
    return notebookTask;
  }

  @JsonProperty("notebook_task")
  public void setNotebookTask(NotebookTask value) {
    this.notebookTask = value;
  }


  /**
   * Compares the four primitives first with !=, then each reference property null-safely, treating
   * two nulls as equal. List properties compare element by element in order, so reordering
   * dependsOn or libraries makes two tasks unequal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Task)) return false;

    Task otherTask = (Task) other;

    if (getTimeoutSeconds() != otherTask.getTimeoutSeconds()) return false;
    if (getMaxRetries() != otherTask.getMaxRetries()) return false;
    if (getMinRetryIntervalMillis() != otherTask.getMinRetryIntervalMillis()) return false;
    if (getRetryOnTimeout() != otherTask.getRetryOnTimeout()) return false;
    if (getTaskKey() != null ? !getTaskKey().equals(otherTask.getTaskKey()) : otherTask.getTaskKey() != null) return false;
    if (getDescription() != null ? !getDescription().equals(otherTask.getDescription()) : otherTask.getDescription() != null) return false;
    if (getDependsOn() != null ? !getDependsOn().equals(otherTask.getDependsOn()) : otherTask.getDependsOn() != null) return false;
    if (getExistingClusterID() != null ? !getExistingClusterID().equals(otherTask.getExistingClusterID()) : otherTask.getExistingClusterID() != null)
      return false;
    if (getSparkJarTask() != null ? !getSparkJarTask().equals(otherTask.getSparkJarTask()) : otherTask.getSparkJarTask() != null) return false;
    if (getLibraries() != null ? !getLibraries().equals(otherTask.getLibraries()) : otherTask.getLibraries() != null) return false;
    if (getJobClusterKey() != null ? !getJobClusterKey().equals(otherTask.getJobClusterKey()) : otherTask.getJobClusterKey() != null) return false;
    if (getNewCluster() != null ? !getNewCluster().equals(otherTask.getNewCluster()) : otherTask.getNewCluster() != null) return false;
    return getNotebookTask() != null ? getNotebookTask().equals(otherTask.getNotebookTask()) : otherTask.getNotebookTask() == null;
  }

  @Override
  public int hashCode() {
    // Builds the hash with the 31-multiplier chain in declaration order, using 0 for each null
    // reference. This order differs from the order in equals, which is harmless because both use
    // the same set of properties.
    int result = getTaskKey() != null ? getTaskKey().hashCode() : 0;
    result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
    result = 31 * result + (getDependsOn() != null ? getDependsOn().hashCode() : 0);
    result = 31 * result + (getExistingClusterID() != null ? getExistingClusterID().hashCode() : 0);
    result = 31 * result + (getSparkJarTask() != null ? getSparkJarTask().hashCode() : 0);
    result = 31 * result + (getLibraries() != null ? getLibraries().hashCode() : 0);
    // Each long is folded to an int by XOR of its upper and lower 32 bits. A timeout of 3 adds 3,
    // while 4294967297 (2^32 + 1) folds to 0, since high half 1 XOR low half 1 gives 0.
    result = 31 * result + (int) (getTimeoutSeconds() ^ (getTimeoutSeconds() >>> 32));
    result = 31 * result + (int) (getMaxRetries() ^ (getMaxRetries() >>> 32));
    result = 31 * result + (int) (getMinRetryIntervalMillis() ^ (getMinRetryIntervalMillis() >>> 32));
    // true adds 1 and false adds 0, matching the boolean check in equals.
    result = 31 * result + (getRetryOnTimeout() ? 1 : 0);
    result = 31 * result + (getJobClusterKey() != null ? getJobClusterKey().hashCode() : 0);
    result = 31 * result + (getNewCluster() != null ? getNewCluster().hashCode() : 0);
    result = 31 * result + (getNotebookTask() != null ? getNotebookTask().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // String properties appear in single quotes and nested objects and lists appear through their
    // own toString. A null description prints as description='null' and a null newCluster as
    // newCluster=null.
    return "Task{" +
      "taskKey='" + taskKey + '\'' +
      ", description='" + description + '\'' +
      ", dependsOn=" + dependsOn +
      ", existingClusterID='" + existingClusterID + '\'' +
      ", sparkJarTask=" + sparkJarTask +
      ", libraries=" + libraries +
      ", timeoutSeconds=" + timeoutSeconds +
      ", maxRetries=" + maxRetries +
      ", minRetryIntervalMillis=" + minRetryIntervalMillis +
      ", retryOnTimeout=" + retryOnTimeout +
      ", jobClusterKey='" + jobClusterKey + '\'' +
      ", newCluster=" + newCluster +
      ", notebookTask=" + notebookTask +
      '}';
  }
}
