package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Objects;

/**
 * Databricks Job API request
 * Databricks Request class for the job api endpoint
 *
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic=true)
public class Job {


    /**
     * name of the Databricks Job instance
     */
    private String name;

    /**
     * databricks {@code TagsList} Tags instance
     */
    private List<Tags> tagsList;

    /**
     * {@code TasksList} tasks of the databricks job
     */
    private List<Task> taskList;


    /**
     * the adding of the {@code JobClustersList} for add the new cluster arguments
     */
    private List<JobCluster> jobClusterList;

    /**
     * {@code EmailNotifications} notification of the email and respective items
     */
    private EmailNotifications emailNotificationList;

    /**
     * timeout of Databricks Job instance
     */
    private long timeoutSeconds;

    /**
     * databricks {@code Schedule} instance containing all the detail to create the cron format in the databricks
     */
    private Schedule schedule;

    /**
     * maximum number of parallel jobs run.
     */
    private long maxConcurrentRuns;

    /**
     * {@code GitSource} git source of the job
     */
    private GitSource gitSource;


    /**
     * format for the JSON item
     */
    private String format;

    /**
     * List of {@code AccessControlList} entries of the job
     */
    private List<AccessControlList> accessControlList;




    /**
     * Instantiates a new Job.
     */
    public Job() {

    }

    /**
     * @return the job name of the request.
     */
    @JsonProperty("name")
    public String getName() {
        // The class-level annotation writes the JSON keys in alphabetical order, not in field or
        // getter order. A new property therefore needs no chosen position.
        return name;
    }

    /**
     * @param name Databricks Job Name
     */
    @JsonProperty("name")
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the tag list  of the request.
     */
    @JsonProperty("tags")
    public List<Tags> getTagsList() {
        return tagsList;
    }

    /**
     * @param tagsList list of tags value
     */
    @JsonProperty("tags")
    public void setTagsList(final List<Tags> tagsList) {
        this.tagsList = tagsList;
    }

    /**
     * @return the task list of the request.
     */
    @JsonProperty("tasks")
    public List<Task> getTaskList() {
        // The stored list is returned as is. Mutating it changes this job's equals and hashCode.
        return taskList;
    }

    /**
     * @param taskList list of task value
     */
    @JsonProperty("tasks")
    public void setTaskList(final List<Task> taskList) {
        // The given reference is stored. List order is kept in the JSON array and counts for
        // equals.
        this.taskList = taskList;
    }

    /**
     * @return the job cluster list of the request.
     */
    @JsonProperty("job_clusters")
    public List<JobCluster> getJobClusterList() {
        return jobClusterList;
    }

    /**
     * @param jobClusterList list of job cluster value
     */
    @JsonProperty("job_clusters")
    public void setJobClusterList(final List<JobCluster> jobClusterList) {
        this.jobClusterList = jobClusterList;
    }

    /**
     * @return the email notifications of the request.
     */
    @JsonProperty("email_notifications")
    public EmailNotifications getEmailNotificationList() {
        return emailNotificationList;
    }

    /**
     * @param emailNotificationList list of email notification
     */
    @JsonProperty("email_notifications")
    public void setEmailNotificationList(final EmailNotifications emailNotificationList) {
        // This holds a single EmailNotifications object despite the name, written under
        // "email_notifications". Null drops the key.
        this.emailNotificationList = emailNotificationList;
    }

    /**
     * @return the job timeout seconds of the request.
     */
    @JsonProperty("timeout_seconds")
    public long getTimeoutSeconds() {
        // Both timeoutSeconds and maxConcurrentRuns are primitives and are always written. An
        // unset Job sends "timeout_seconds": 0 and "max_concurrent_runs": 0.
        return timeoutSeconds;
    }

    /**
     * @param timeoutSeconds timeout seconds value
     */
    @JsonProperty("timeout_seconds")
    public void setTimeoutSeconds(final long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * @return the job schedule of the request.
     */
    @JsonProperty("schedule")
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * @param schedule Schedule value
     */
    @JsonProperty("schedule")
    public void setSchedule(final Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * @return the job max concurrent runs of the request.
     */
    @JsonProperty("max_concurrent_runs")
    public long getMaxConcurrentRuns() {
        return maxConcurrentRuns;
    }

    /**
     * @param maxConcurrentRuns maxConcurrentRuns value
     */
    @JsonProperty("max_concurrent_runs")
    public void setMaxConcurrentRuns(final long maxConcurrentRuns) {
        this.maxConcurrentRuns = maxConcurrentRuns;
    }

    /**
     * @return the git source of the request.
     */
    @JsonProperty("git_source")
    public GitSource getGitSource() {
        return gitSource;
    }

    /**
     * @param gitSource git source value
     */
    @JsonProperty("git_source")
    public void setGitSource(final GitSource gitSource) {
        this.gitSource = gitSource;
    }

    /**
     * @return the dbr job format of the request.
     */
    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    /**
     * @param format new Format value
     */
    @JsonProperty("format")
    public void setFormat(final String format) {
        this.format = format;
    }

    /**
     * @return the access control list of the request.
     */
    @JsonProperty("access_control_list")
    public List<AccessControlList> getAccessControlList() {
        return accessControlList;
    }

    /**
     * @param accessControlList list of access control entries
     */
    @JsonProperty("access_control_list")
    public void setAccessControlList(final List<AccessControlList> accessControlList) {
        this.accessControlList = accessControlList;
    }



    /**
     * Two objects are equal if all their fields are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Job)) {
            return false;
        }

        final Job otherJob = (Job) other;
        // The two primitive fields are compared first, then each reference field null-safely. Two
        // nulls match, but a null list does not match an empty list.
        if (this.getTimeoutSeconds() != otherJob.getTimeoutSeconds()) {
            return false;
        } else if (this.getMaxConcurrentRuns() != otherJob.getMaxConcurrentRuns()) {
            return false;
        } else if (this.getName() != null ? !this.getName().equals(otherJob.getName()) : otherJob.getName() != null) {
            return false;
        }
        else if (this.getTagsList() != null ? !this.getTagsList().equals(otherJob.getTagsList()) : otherJob.getTagsList() != null) {
            return false;
        }
        else if (this.getTaskList() != null ? !this.getTaskList().equals(otherJob.getTaskList()) : otherJob.getTaskList() != null) {
            return false;
        }
        else if (this.getJobClusterList() != null ? !this.getJobClusterList().equals(otherJob.getJobClusterList()) : otherJob.getJobClusterList() != null) {
            return false;
        }
        else if (this.getEmailNotificationList() != null ? !this.getEmailNotificationList().equals(otherJob.getEmailNotificationList()) : otherJob.getEmailNotificationList() != null) {
            return false;
        }
        else if (this.getSchedule() != null ? !this.getSchedule().equals(otherJob.getSchedule()) : otherJob.getSchedule() != null) {
            return false;
        }
        else if (this.getGitSource() != null ? !this.getGitSource().equals(otherJob.getGitSource()) : otherJob.getGitSource() != null) {
            return false;
        }
        else if (this.getFormat() != null ? !this.getFormat().equals(otherJob.getFormat()) : otherJob.getFormat() != null) {
            return false;
        }
        else {
            // The access control list is checked last. All eleven fields take part, the same set
            // hashCode uses.
            return this.getAccessControlList() != null ? this.getAccessControlList().equals(otherJob.getAccessControlList()) : otherJob.getAccessControlList() == null;
        }

    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        // Objects.hash boxes the two longs and hashes the same eleven fields as equals. Reordering
        // the arguments changes hash values but not equality, so keep both lists of fields in
        // step.
        return Objects.hash(this.name, this.tagsList,this.taskList,this.jobClusterList,this.emailNotificationList,this.timeoutSeconds,this.schedule,this.maxConcurrentRuns,this.gitSource,this.format,this.accessControlList);
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of Jobs instance.
     */
    @Override
    public String toString() {
        // The name and format are printed inside quotes, so a null appears as 'null'. Nested parts
        // print through their own toString.
        return "Job{"
                + "name='" + this.name + '\''
                + ", tagsList=" + this.tagsList
                + ", taskList=" + this.taskList
                + ", jobClusterList=" + this.jobClusterList
                + ", emailNotificationList=" + this.emailNotificationList
                + ", timeoutSeconds=" + this.timeoutSeconds
                + ", schedule=" + this.schedule
                + ", maxConcurrentRuns=" + this.maxConcurrentRuns
                + ", gitSource=" + this.gitSource
                + ", format='" + this.format
                + '\''
                + ", accessControlList=" + this.accessControlList
                + '}';
    }
}
