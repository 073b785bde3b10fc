/*
 * Holds one run entry of a job-creation request body and lets Jackson turn it into JSON and back
 * through the annotated accessors, which map each Java property to a snake_case key. The
 * class-level NON_NULL rule drops unset object and list properties from the output. timeoutSeconds
 * is a primitive long, so it is always written, as 0 when never set. Value equality, hashing and
 * toString all cover the same six properties, so two runs built with the same contents compare
 * equal and hash alike.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Run implements Serializable {

  private String runName;

  private GitSource gitSource;

  private long timeoutSeconds;

  /**
   * The Java name keeps the snake_case spelling of its JSON key, so its accessors read
   * getIdempotency_token and setIdempotency_token. Renaming the field alone does not change the
   * JSON key, which comes from the annotations.
   */
  private String idempotency_token;

  private AccessControlList accessControlList;

  /**
   * Serialized under the key "tasks", not "taskList". A null list is omitted and an empty list is
   * written as [].
   */
  private List<Task> taskList;

  @JsonProperty("run_name")
  public String getRunName() { return runName; }

  @JsonProperty("run_name")
  public void setRunName(String theRunName) { runName = theRunName; }

  @JsonProperty("git_source")
  public GitSource getGitSource() { return gitSource; }

  @JsonProperty("git_source")
  public void setGitSource(GitSource theGitSource) { gitSource = theGitSource; }

  @JsonProperty("timeout_seconds")
  public long getTimeoutSeconds() { return timeoutSeconds; }

  @JsonProperty("timeout_seconds")
  public void setTimeoutSeconds(long theTimeoutSeconds) { timeoutSeconds = theTimeoutSeconds; }

  @JsonProperty("idempotency_token")
  public String getIdempotency_token() { return idempotency_token; }

  @JsonProperty("idempotency_token")
  public void setIdempotency_token(String theIdempotency_token) { idempotency_token = theIdempotency_token; }

  @JsonProperty("access_control_list")
  public AccessControlList getAccessControlList() { return accessControlList; }

  @JsonProperty("access_control_list")
  public void setAccessControlList(AccessControlList theAccessControlList) { accessControlList = theAccessControlList; }

  @JsonProperty("tasks")
  public List<Task> getTaskList() { return taskList; }

  @JsonProperty("tasks")
  public void setTaskList(List<Task> theTaskList) { taskList = theTaskList; }


  /**
   * Compares timeoutSeconds first as a primitive, then each reference property null-safely, where
   * two nulls count as equal. List.equals makes task order matter.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Run)) return false;

    Run otherRun = (Run) other;

    if (getTimeoutSeconds() != otherRun.getTimeoutSeconds()) return false;
    if (getRunName() != null ? !getRunName().equals(otherRun.getRunName()) : otherRun.getRunName() != null) return false;
    if (getGitSource() != null ? !getGitSource().equals(otherRun.getGitSource()) : otherRun.getGitSource() != null) return false;
    if (getIdempotency_token() != null ? !getIdempotency_token().equals(otherRun.getIdempotency_token()) : otherRun.getIdempotency_token() != null) return false;
    if (getAccessControlList() != null ? !getAccessControlList().equals(otherRun.getAccessControlList()) : otherRun.getAccessControlList() != null) return false;
    return getTaskList() != null ? getTaskList().equals(otherRun.getTaskList()) : otherRun.getTaskList() == null;
  }

  @Override
  public int hashCode() {
    int result = getRunName() != null ? getRunName().hashCode() : 0;
    result = 31 * result + (getGitSource() != null ? getGitSource().hashCode() : 0);
    // Folds the 64-bit value into 32 bits by XOR of its high and low halves: 3600 has zero high
    // bits and contributes 3600, while 4294967296 (2^32) gives 1.
    result = 31 * result + (int) (getTimeoutSeconds() ^ (getTimeoutSeconds() >>> 32));
    result = 31 * result + (getIdempotency_token() != null ? getIdempotency_token().hashCode() : 0);
    result = 31 * result + (getAccessControlList() != null ? getAccessControlList().hashCode() : 0);
    result = 31 * result + (getTaskList() != null ? getTaskList().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Strings are shown in single quotes, so a null runName prints as runName='null', the same as
    // the literal text "null".
    return "Run{" +
      "runName='" + runName + '\'' +
      ", gitSource=" + gitSource +
      ", timeoutSeconds=" + timeoutSeconds +
      ", idempotency_token='" + idempotency_token + '\'' +
      ", accessControlList=" + accessControlList +
      ", taskList=" + taskList +
      '}';
  }
}
