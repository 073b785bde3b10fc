package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The request part of {@code Job.create} for email notification parameters.
 */


@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailNotifications {
    /**
     * onStart list type {@code EmailNotifications} of the {@code Job.create} for notification on start.
     */
    private List<String> onStart;

    /**
     * onSuccess list type {@code EmailNotifications} of the {@code Job.create} for notification on success.
     */
    private List<String> onSuccess;

    /**
     * onFailure list type {@code EmailNotifications} of the {@code Job.create} for notification on failure.
     */
    private List<String> onFailure;

    /**
     *{@code noAlertForSkippedRuns} of the {@code Job.create} for no alert for skipped runs.
     */
    private boolean noAlertForSkippedRuns;

    /**
     * Instantiates new {@code Job.create} email notifications.
     */
    public EmailNotifications() {
    }


    /**
     * @return the   list of recipients notified on start.
     */
    @JsonProperty("on_start")
    public List<String> getOnStart() {
        // The stored list itself is returned, not a copy. Changes made through it alter this
        // object's equals and hashCode.
        return onStart;
    }

    /**
     * @param onStart new recipients notified on job start.
     */
    @JsonProperty("on_start")
    public void setOnStart(final List<String> onStart) {
        // The caller's list reference is kept. A null list drops "on_start" from the JSON, while
        // an empty list is still sent as [].
        this.onStart = onStart;
    }

    /**
     * @return the   list of recipients notified on success.
     */
    @JsonProperty("on_success")
    public List<String> getOnSuccess() {
        return onSuccess;
    }

    /**
     * @param onSuccess new recipients notified on success.
     */
    @JsonProperty("on_success")
    public void setOnSuccess(final List<String> onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * @return the   list of recipients notified on failure.
     */
    @JsonProperty("on_failure")
    public List<String> getOnFailure() {
        return onFailure;
    }

    /**
     * @param onFailure new recipients notified on failure.
     */
    @JsonProperty("on_failure")
    public void setOnFailure(final List<String> onFailure) {
        this.onFailure = onFailure;
    }

    /**
     * @return true or false based on noAlert value set
     */
    @JsonProperty("no_alert_for_skipped_runs")
    public boolean getNoAlertForSkippedRuns() {
        // This is a primitive, so NON_NULL never omits it. An unset instance sends
        // "no_alert_for_skipped_runs": false.
        return noAlertForSkippedRuns;
    }

    /**
     * @param noAlertForSkippedRuns new boolean value which set
     */
    @JsonProperty("no_alert_for_skipped_runs")
    public void setNoAlertForSkippedRuns(final boolean noAlertForSkippedRuns) {
        this.noAlertForSkippedRuns = noAlertForSkippedRuns;
    }



    /**
     * Two objects are equal if all their notification settings are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof EmailNotifications)) {
            return false;
        }
        final EmailNotifications otherEmailNotification = (EmailNotifications) other;
        // The primitive flag is compared first. The lists are then compared element by element in
        // order, so the same recipients in a different order are not equal.
        if (this.getNoAlertForSkippedRuns() != otherEmailNotification.getNoAlertForSkippedRuns()) {
            return false;
        }
        if (this.getOnStart() != null ? !this.getOnStart().equals(otherEmailNotification.getOnStart()) : otherEmailNotification.getOnStart() != null) {
            return false;
        }
        if (this.getOnSuccess() != null ? !this.getOnSuccess().equals(otherEmailNotification.getOnSuccess()) : otherEmailNotification.getOnSuccess() != null) {
            return false;
        }
        return this.getOnFailure() != null ? this.getOnFailure().equals(otherEmailNotification.getOnFailure()) : otherEmailNotification.getOnFailure() == null;

    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        int result = (this.getOnStart() != null
                ? this.getOnStart().hashCode() : 0);
        result = 31 * result + (this.getOnSuccess() != null
                ? this.getOnSuccess().hashCode() : 0);
        result = 31 * result + (this.getOnFailure() != null
                ? this.getOnFailure().hashCode() : 0);
        // Adds 1 for true and 0 for false after the three list hashes. This covers the same four
        // fields as equals.
        result = 31 * result + (this.getNoAlertForSkippedRuns() ? 1 : 0);
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of EmailNotifications instance.
     */
    @Override
    public String toString() {
        // Null lists print as null and empty lists as [], so the two cases stay distinguishable in
        // logs.
        return "EmailNotifications{"
                + "onStart=" + this.onStart
                + ", onSuccess=" + this.onSuccess
                + ", onFailure=" + this.onFailure
                + ", noAlertForSkippedRuns=" + this.noAlertForSkippedRuns
                + '}';
    }
}
