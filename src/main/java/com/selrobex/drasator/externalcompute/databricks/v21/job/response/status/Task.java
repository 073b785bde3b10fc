/*
 * Describes one task of a run, as Jackson reads it from and writes it to snake_case JSON:
 * identifiers and keys, timing values, attempt number, its State, its libraries and dependencies,
 * and the cluster and task definitions the JSON carries. Each property maps through paired
 * accessors. Null objects are left out on output, while the seven long fields are always written,
 * as zero when unset. equals and hashCode both cover all nineteen fields and defer to each nested
 * type's own methods, so two tasks match only when every part matches.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task implements Serializable {
	/**
	 * Like the other long fields, a run_id missing from the JSON leaves 0 here, and 0 is what gets
	 * written back, so absent and zero cannot be told apart.
	 */
	private long runID;
	private String taskKey;
	private String description;
	private String jobClusterKey;
	private SparkJarTask sparkJarTask;
	/**
	 * Order matters for equality, since List.equals compares element by element through
	 * TaskLibrary.equals.
	 */
	private List<TaskLibrary> libraries;
	/**
	 * Compared and hashed through State's own equals and hashCode.
	 */
	private State state;
	private String runPageURL;
	private long startTime;
	private long setupDuration;
	private long executionDuration;
	private long cleanupDuration;
	private long endTime;
	private ClusterInstance clusterInstance;
	private long attemptNumber;
	private List<DependsOn> dependsOn;
	private JobClusterNewCluster newCluster;
	private NotebookTask notebookTask;
	private String existingClusterID;

	@JsonProperty("run_id")
	public long getRunID() { return runID; }

	@JsonProperty("run_id")
	public void setRunID(long value) { this.runID = value; }

	@JsonProperty("task_key")
	public String getTaskKey() { return taskKey; }

	@JsonProperty("task_key")
	public void setTaskKey(String value) { this.taskKey = value; }

	@JsonProperty("description")
	public String getDescription() { return description; }

	@JsonProperty("description")
	public void setDescription(String value) { this.description = value; }

	@JsonProperty("job_cluster_key")
	public String getJobClusterKey() { return jobClusterKey; }

	@JsonProperty("job_cluster_key")
	public void setJobClusterKey(String value) { this.jobClusterKey = value; }

	@JsonProperty("spark_jar_task")
	public SparkJarTask getSparkJarTask() { return sparkJarTask; }

	@JsonProperty("spark_jar_task")
	public void setSparkJarTask(SparkJarTask value) { this.sparkJarTask = value; }

	@JsonProperty("libraries")
	public List<TaskLibrary> getLibraries() { return libraries; }

	/**
	 * Stores the list passed in, not a copy, so edits made to it afterwards change this task's
	 * equality and hash. The same holds for setDependsOn. Avoid such edits while the task is held
	 * in a hash-based set or used as a map key.
	 */
	@JsonProperty("libraries")
	public void setLibraries(List<TaskLibrary> value) { this.libraries = value; }

	@JsonProperty("state")
	public State getState() { return state; }

	@JsonProperty("state")
	public void setState(State value) { this.state = value; }

	@JsonProperty("run_page_url")
	public String getRunPageURL() { return runPageURL; }

	@JsonProperty("run_page_url")
	public void setRunPageURL(String value) { this.runPageURL = value; }

	@JsonProperty("start_time")
	public long getStartTime() { return startTime; }

	@JsonProperty("start_time")
	public void setStartTime(long value) { this.startTime = value; }

	@JsonProperty("setup_duration")
	public long getSetupDuration() { return setupDuration; }

	@JsonProperty("setup_duration")
	public void setSetupDuration(long value) { this.setupDuration = value; }

	@JsonProperty("execution_duration")
	public long getExecutionDuration() { return executionDuration; }

	@JsonProperty("execution_duration")
	public void setExecutionDuration(long value) { this.executionDuration = value; }

	@JsonProperty("cleanup_duration")
	public long getCleanupDuration() { return cleanupDuration; }

	@JsonProperty("cleanup_duration")
	public void setCleanupDuration(long value) { this.cleanupDuration = value; }

	@JsonProperty("end_time")
	public long getEndTime() { return endTime; }

	@JsonProperty("end_time")
	public void setEndTime(long value) { this.endTime = value; }

	@JsonProperty("cluster_instance")
	public ClusterInstance getClusterInstance() { return clusterInstance; }

	@JsonProperty("cluster_instance")
	public void setClusterInstance(ClusterInstance value) { this.clusterInstance = value; }

	@JsonProperty("attempt_number")
	public long getAttemptNumber() { return attemptNumber; }

	@JsonProperty("attempt_number")
	public void setAttemptNumber(long value) { this.attemptNumber = value; }

	@JsonProperty("depends_on")
	public List<DependsOn> getDependsOn() { return dependsOn; }

	@JsonProperty("depends_on")
	public void setDependsOn(List<DependsOn> value) { this.dependsOn = value; }

	@JsonProperty("new_cluster")
	public JobClusterNewCluster getNewCluster() { return newCluster; }

	@JsonProperty("new_cluster")
	public void setNewCluster(JobClusterNewCluster value) { this.newCluster = value; }

	@JsonProperty("notebook_task")
	public NotebookTask getNotebookTask() { return notebookTask; }

	@JsonProperty("notebook_task")
	public void setNotebookTask(NotebookTask value) { this.notebookTask = value; }

	@JsonProperty("existing_cluster_id")
	public String getExistingClusterID() { return existingClusterID; }

	@JsonProperty("existing_cluster_id")
	public void setExistingClusterID(String value) { this.existingClusterID = value; }

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if ((other instanceof Task) == false)
			return false;
		Task otherTask = (Task) other;

		// The seven long fields are compared first with plain !=. The answer does not depend on
		// this order, but a mismatch here returns before any nested equals runs.
		if (this.getRunID() != otherTask.getRunID())
			return false;

		if (this.getStartTime() != otherTask.getStartTime())
			return false;

		if (this.getSetupDuration() != otherTask.getSetupDuration())
			return false;

		if (this.getExecutionDuration() != otherTask.getExecutionDuration())
			return false;

		if (this.getCleanupDuration() != otherTask.getCleanupDuration())
			return false;

		if (this.getEndTime() != otherTask.getEndTime())
			return false;

		if (this.getAttemptNumber() != otherTask.getAttemptNumber())
			return false;

		// Each object field uses the same null-safe pattern: two nulls match, a null against a
		// value fails, otherwise the field's own equals decides.
		if (this.getTaskKey() != null ? !this.getTaskKey().equals(otherTask.getTaskKey()) : otherTask.getTaskKey() != null)
			return false;

		if (this.getDescription() != null ? !this.getDescription().equals(otherTask.getDescription()) : otherTask.getDescription() != null)
			return false;

		if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherTask.getJobClusterKey()) : otherTask.getJobClusterKey() != null)
			return false;

		if (this.getSparkJarTask() != null ? !this.getSparkJarTask().equals(otherTask.getSparkJarTask()) : otherTask.getSparkJarTask() != null)
			return false;

		// List equality needs the same size and equal elements at each index, so the same
		// libraries in another order make two tasks unequal.
		if (this.getLibraries() != null ? !this.getLibraries().equals(otherTask.getLibraries()) : otherTask.getLibraries() != null)
			return false;

		if (this.getState() != null ? !this.getState().equals(otherTask.getState()) : otherTask.getState() != null)
			return false;

		if (this.getRunPageURL() != null ? !this.getRunPageURL().equals(otherTask.getRunPageURL()) : otherTask.getRunPageURL() != null)
			return false;

		if (this.getClusterInstance() != null ? !this.getClusterInstance().equals(otherTask.getClusterInstance()) : otherTask.getClusterInstance() != null)
			return false;

		if (this.getDependsOn() != null ? !this.getDependsOn().equals(otherTask.getDependsOn()) : otherTask.getDependsOn() != null)
			return false;

		if (this.getNewCluster() != null ? !this.getNewCluster().equals(otherTask.getNewCluster()) : otherTask.getNewCluster() != null)
			return false;

		if (this.getNotebookTask() != null ? !this.getNotebookTask().equals(otherTask.getNotebookTask()) : otherTask.getNotebookTask() != null)
			return false;

		// Reaching this line means all eighteen earlier fields matched, so this last comparison
		// alone decides the result.
		return (this.getExistingClusterID() != null ? this.getExistingClusterID().equals(otherTask.getExistingClusterID()) : otherTask.getExistingClusterID() == null);

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit value into an int by XOR of its high and low halves, the same result as
		// Long.hashCode. For example, 5 gives 5 and 1L << 32 gives 1.
		int result = (int) (this.getRunID() ^ (this.getRunID() >>> 32));
		// Fields join in declaration order, and each step multiplies by 31 before adding, so
		// swapping two field values usually changes the hash. Null fields add 0.
		result = 31 * result + (this.getTaskKey() != null ? this.getTaskKey().hashCode() : 0);
		result = 31 * result + (this.getDescription() != null ? this.getDescription().hashCode() : 0);
		result = 31 * result + (this.getJobClusterKey() != null ? this.getJobClusterKey().hashCode() : 0);
		result = 31 * result + (this.getSparkJarTask() != null ? this.getSparkJarTask().hashCode() : 0);
		result = 31 * result + (this.getLibraries() != null ? this.getLibraries().hashCode() : 0);
		result = 31 * result + (this.getState() != null ? this.getState().hashCode() : 0);
		result = 31 * result + (this.getRunPageURL() != null ? this.getRunPageURL().hashCode() : 0);
		result = 31 * result + (int) (this.getStartTime() ^ (this.getStartTime() >>> 32));
		result = 31 * result + (int) (this.getSetupDuration() ^ (this.getSetupDuration() >>> 32));
		result = 31 * result + (int) (this.getExecutionDuration() ^ (this.getExecutionDuration() >>> 32));
		result = 31 * result + (int) (this.getCleanupDuration() ^ (this.getCleanupDuration() >>> 32));
		result = 31 * result + (int) (this.getEndTime() ^ (this.getEndTime() >>> 32));
		result = 31 * result + (this.getClusterInstance() != null ? this.getClusterInstance().hashCode() : 0);
		result = 31 * result + (int) (this.getAttemptNumber() ^ (this.getAttemptNumber() >>> 32));
		result = 31 * result + (this.getDependsOn() != null ? this.getDependsOn().hashCode() : 0);
		result = 31 * result + (this.getNewCluster() != null ? this.getNewCluster().hashCode() : 0);
		result = 31 * result + (this.getNotebookTask() != null ? this.getNotebookTask().hashCode() : 0);
		// Every field that equals compares is mixed in here too, which keeps equal tasks hashing
		// alike. A field added to one method must also be added to the other.
		result = 31 * result + (this.getExistingClusterID() != null ? this.getExistingClusterID().hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Reads the fields directly rather than through the getters. Nested objects print through
		// their own toString, and nulls print as null, inside quotes for the quoted fields.
		return "Task{" +
				"runID=" + runID +
				", taskKey='" + taskKey + '\'' +
				", description='" + description + '\'' +
				", jobClusterKey='" + jobClusterKey + '\'' +
				", sparkJarTask=" + sparkJarTask +
				", libraries=" + libraries +
				", state=" + state +
				", runPageURL='" + runPageURL + '\'' +
				", startTime=" + startTime +
				", setupDuration=" + setupDuration +
				", executionDuration=" + executionDuration +
				", cleanupDuration=" + cleanupDuration +
				", endTime=" + endTime +
				", clusterInstance=" + clusterInstance +
				", attemptNumber=" + attemptNumber +
				", dependsOn=" + dependsOn +
				", newCluster=" + newCluster +
				", notebookTask=" + notebookTask +
				", existingClusterID='" + existingClusterID + '\'' +
				'}';
	}
}
