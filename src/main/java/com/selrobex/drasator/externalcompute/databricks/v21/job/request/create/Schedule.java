/*
 * Carries the schedule part of a job-creation request as three strings. Jackson writes them under
 * quartz_cron_expression, timezone_id and pause_status, leaving out any that are null. The values
 * pass through as given, with no parsing or validation of the cron text, time zone or status.
 * equals and hashCode use all three strings null-safely, so schedules with matching text behave as
 * the same key in maps and sets.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schedule {

  private String quartzCronExpression;

  private String timezoneID;

  private String pauseStatus;

  @JsonProperty("quartz_cron_expression")
  public String getQuartzCronExpression() {
    return quartzCronExpression;
  }

  @JsonProperty("quartz_cron_expression")
  public void setQuartzCronExpression(String value) {
    this.quartzCronExpression = value;
  }

  @JsonProperty("timezone_id")
  public String getTimezoneID() {
    return timezoneID;
  }

  @JsonProperty("timezone_id")
  public void setTimezoneID(String value) {
    this.timezoneID = value;
  }

  @JsonProperty("pause_status")
  public String getPauseStatus() {
    return pauseStatus;
  }

  @JsonProperty("pause_status")
  public void setPauseStatus(String value) {
    this.pauseStatus = value;
  }


  /**
   * Each field matches when both are null or both hold equal strings. The comparison is
   * case-sensitive, so "UTC" and "utc" differ.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Schedule)) return false;

    Schedule otherSchedule = (Schedule) other;

    if (getQuartzCronExpression() != null ? !getQuartzCronExpression().equals(otherSchedule.getQuartzCronExpression()) : otherSchedule.getQuartzCronExpression() != null) return false;
    if (getTimezoneID() != null ? !getTimezoneID().equals(otherSchedule.getTimezoneID()) : otherSchedule.getTimezoneID() != null) return false;
    return getPauseStatus() != null ? getPauseStatus().equals(otherSchedule.getPauseStatus()) : otherSchedule.getPauseStatus() == null;
  }

  @Override
  public int hashCode() {
    // Seeds with the cron hash, or 0 if null, and multiplies by 31 before adding each later field,
    // so swapping values between fields usually changes the hash.
    int result = getQuartzCronExpression() != null ? getQuartzCronExpression().hashCode() : 0;
    result = 31 * result + (getTimezoneID() != null ? getTimezoneID().hashCode() : 0);
    result = 31 * result + (getPauseStatus() != null ? getPauseStatus().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Schedule{" +
      "quartzCronExpression='" + quartzCronExpression + '\'' +
      ", timezoneID='" + timezoneID + '\'' +
      ", pauseStatus='" + pauseStatus + '\'' +
      '}';
  }
}
